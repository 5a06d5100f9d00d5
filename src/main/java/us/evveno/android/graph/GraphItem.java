/*
 * Holds the editable state of one graph entry as plain fields: its name, a type string, two sets
 * of range start, end and step texts, a second line, arg and value string lists, a draft string, a
 * flag and an integer step. GraphEditField reads and writes these fields by key, and
 * GraphItemsLayout stores its model index in step.
 */
package us.evveno.android.graph;

import java.util.List;

import us.evveno.android.editor.LabeledValue;

public class GraphItem implements LabeledValue {
    /**
     * Fixed at construction; the name can change later but the index cannot.
     */
    private final int index;
    private boolean flag;
    private String name;
    private String rangeStart;
    private String rangeEnd;
    private String rangeStep;
    private String rangeStart1;
    private String rangeEnd1;
    private String rangeStep1;
    private int step;
    private String type;
    private String line1;
    private List<String> args;
    private List<String> values;
    private String draft;

    public GraphItem(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Copies every data field except flag and draft. The args and values lists are shared by
     * reference, so changing one item's list changes the other's too.
     */
    public GraphItem(String name, int index, GraphItem data) {
        this.name = name;
        this.index = index;
        rangeStart = data.rangeStart;
        rangeEnd = data.rangeEnd;
        rangeStep = data.rangeStep;
        rangeStart1 = data.rangeStart1;
        rangeEnd1 = data.rangeEnd1;
        rangeStep1 = data.rangeStep1;
        step = data.step;
        type = data.type;
        line1 = data.line1;
        args = data.args;
        values = data.values;
    }

    public int getIndex() {
        return index;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArgs(List<String> args) {
        this.args = args;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * The name serves as the label, and toString returns the same value.
     */
    @Override
    public String getLabel() {
        return name;
    }

    public void setRangeStart(String value) {
        rangeStart = value;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public String getRangeStart() {
        return rangeStart;
    }

    public void setRangeEnd(String value) {
        rangeEnd = value;
    }

    public String getRangeEnd() {
        return rangeEnd;
    }

    public void setRangeStep(String value) {
        rangeStep = value;
    }

    public String getRangeStep() {
        return rangeStep;
    }

    public void setRangeStart1(String value) {
        rangeStart1 = value;
    }

    @Override
    public int getCursor() {
        // Always -1; the item keeps no caret position.
        return -1;
    }

    public void setRangeEnd1(String value) {
        rangeEnd1 = value;
    }

    public int getStep() {
        return step;
    }

    public void setRangeStep1(String value) {
        rangeStep1 = value;
    }

    public String getRangeStart1() {
        return rangeStart1;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLine1(String value) {
        line1 = value;
    }

    public String getRangeEnd1() {
        return rangeEnd1;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getRangeStep1() {
        return rangeStep1;
    }

    public String getType() {
        return type;
    }

    public String getLine1() {
        return line1;
    }

    public boolean isFlag() {
        return flag;
    }

    public List<String> getArgs() {
        return args;
    }

    public List<String> getValues() {
        return values;
    }

    public String getDraft() {
        return draft;
    }

    @Override
    public String toString() {
        return name;
    }
}
