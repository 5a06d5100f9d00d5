package us.evveno.android.task;

import android.app.Activity;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.IOException;

import us.evveno.android.util.ToastNotifier;

/**
 * Imports the file the user picked: run (on a thread of its own) opens fileUri for reading and
 * hands its descriptor to importFromDescriptor.
 */
public abstract class ImportTaskBase implements Runnable {
    protected Activity activity;
    protected Uri fileUri;

    public ImportTaskBase(Activity activity, Uri fileUri) {
        this.activity = activity;
        this.fileUri = fileUri;
    }

    public abstract void importFromDescriptor(FileDescriptor fd);

    @Override
    public void run() {
        try {
            ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(fileUri, "r");
            try {
                importFromDescriptor(pfd.getFileDescriptor());
            } finally {
                pfd.close();
            }
        } catch (IOException e) {
            new ToastNotifier(activity, "Failed " + e.getMessage(), Toast.LENGTH_LONG).post();
        }
    }
}
