/*
 * Exports an EntryList as a plain-text file named after the activity title, writing the list's
 * whole text at once. The size is not known in advance, so getSize returns null.
 */
package us.evveno.android.util;

import android.app.Activity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import us.evveno.android.editor.EntryList;

public class TextExportSource implements ContentItem {

    private Activity activity;
    private EntryList<?> source;

    public TextExportSource(Activity activity, EntryList<?> source) {
        this.activity = activity;
        this.source = source;
    }

    @Override
    public String getFileName() {
        return activity.getTitle() + ".txt";
    }

    @Override
    public String getMimeType() {
        return "text/plain";
    }

    @Override
    public Long getSize() {
        return null;
    }

    @Override
    public void writeTo(FileOutputStream fos) throws IOException {
        String text = source.getText();
        // The writer uses the platform default charset, and closing it in finally also closes the
        // stream the caller passed in.
        OutputStreamWriter out = new OutputStreamWriter(fos);
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }
}
