/*
 * Exports the library as a plain-text file through the ContentItem interface. The file is named
 * after the activity's title. Its content is the JSON from LibraryExportTask, built only when
 * writeTo is called.
 */
package us.evveno.android.lib;

import android.app.Activity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;

import us.evveno.android.util.ContentItem;

public class LibraryTextExporter implements ContentItem {

    private Activity activity;

    public LibraryTextExporter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String getFileName() {
        return activity.getTitle()+".txt";
    }

    @Override
    public void writeTo(FileOutputStream out)
            throws IOException {
        // No charset is given, so the text is encoded with the platform default.
        OutputStreamWriter writer = new OutputStreamWriter(out);
        try {
            String text = LibraryExportTask.buildExportJson(activity);
            writer.write(text);
        } catch (JSONException e) {
            // JSON failures are rethrown as IOException to fit the interface's signature; the
            // finally block closes the writer, and with it the given stream, in every case.
            throw new IOException(e);
        } finally {
            writer.close();
        }
    }

    @Override
    public Long getSize() {
        // No size is reported up front; the text only exists once writeTo builds it.
        return null;
    }

    @Override
    public String getMimeType() {
        return "text/plain";
    }
}
