/*
 * Keeps a graph view's settings across Android state saving. writeToParcel writes the fields after
 * the superclass state. The private Parcel constructor, reached through CREATOR, reads them back
 * in exactly the same order, so both lists must change together. Booleans travel as the ints 1 or
 * 0.
 */
package us.evveno.android.graph;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;

import java.math.BigDecimal;

public class GraphSavedState extends View.BaseSavedState {

    BigDecimal xMin, xMax;
    double scaleX, scaleY;
    boolean axesVisible, gridVisible, curvesVisible, labelsVisible;
    long startTime, endTime;
    int sampleCount;
    int selectedCurve;
    String title;
    float strokeWidth, textSize;
    int width, height;
    SparseBooleanArray checkedStates;

    /**
     * Used when saving. The fields start at Java defaults and must be filled before writeToParcel.
     * This matters most for xMin and xMax, which are written through toString.
     */
    GraphSavedState(Parcelable superState) {
        super(superState);
    }

    private GraphSavedState(Parcel in) {
        super(in);
        // Reading the limits back from decimal strings keeps a BigDecimal's exact digits and
        // scale. For example, "0.10" returns as 0.10, not 0.1.
        xMin = new BigDecimal(in.readString());
        xMax = new BigDecimal(in.readString());
        scaleX = in.readDouble();
        scaleY = in.readDouble();
        axesVisible = in.readInt()!=0;
        gridVisible = in.readInt()!=0;
        curvesVisible = in.readInt()!=0;
        startTime = in.readLong();
        endTime = in.readLong();
        sampleCount = in.readInt();
        labelsVisible = in.readInt()!=0;
        selectedCurve = in.readInt();
        title = in.readString();
        strokeWidth = in.readFloat();
        textSize = in.readFloat();
        width = in.readInt();
        height = in.readInt();
        // Read last, to match its position in writeToParcel.
        checkedStates = in.readSparseBooleanArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(xMin.toString());
        dest.writeString(xMax.toString());
        dest.writeDouble(scaleX);
        dest.writeDouble(scaleY);
        dest.writeInt(axesVisible? 1 : 0);
        dest.writeInt(gridVisible? 1 : 0);
        dest.writeInt(curvesVisible? 1 : 0);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(sampleCount);
        dest.writeInt(labelsVisible ? 1 : 0);
        dest.writeInt(selectedCurve);
        dest.writeString(title);
        dest.writeFloat(strokeWidth);
        dest.writeFloat(textSize);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeSparseBooleanArray(checkedStates);
    }

    /**
     * Android uses CREATOR to rebuild saved states, calling createFromParcel for each one.
     */
    public static final Parcelable.Creator<GraphSavedState> CREATOR
            = new Parcelable.Creator<GraphSavedState>() {
        @Override
        public GraphSavedState createFromParcel(Parcel in) {
            return new GraphSavedState(in);
        }

        @Override
        public GraphSavedState[] newArray(int size) {
            return new GraphSavedState[size];
        }
    };
}
