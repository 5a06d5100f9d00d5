package us.evveno.android.backup;

import android.app.Activity;

import java.io.File;

/**
 * A job that writes an export file (run, on a thread of its own) into the storage's directory and
 * then calls onComplete.
 */
public abstract class BackgroundTask implements Runnable {
    protected Activity context;
    protected Storage storage;
    private Runnable completion;

    public BackgroundTask(Activity context, Storage storage, Runnable completion) {
        this.context = context;
        this.storage = storage;
        this.completion = completion;
    }

    protected void onComplete() {
        if (completion != null) {
            completion.run();
        }
    }

    /**
     * The directory exports are written to, and the file in it.
     */
    public static class Storage {
        public final File directory;
        private final String fileName;

        public Storage(File directory, String fileName) {
            this.directory = directory;
            this.fileName = fileName;
        }

        public File exportFile() {
            return new File(directory, fileName);
        }
    }
}
