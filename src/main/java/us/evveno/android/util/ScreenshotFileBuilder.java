package us.evveno.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Draws the activity's window into screenshot.png in the cache folder. When the window has no
 * size yet nothing is drawn, and getFile names a file that does not exist.
 */
public class ScreenshotFileBuilder extends ScreenContentItem {

    public ScreenshotFileBuilder(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public String getFileName() {
        return "screenshot.png";
    }

    @Override
    protected void writeContent(FileOutputStream out) {
        View view = host.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    public File getFile() {
        File file = getCachedFile();
        if (file == null) {
            // what a failed draw left behind is not a screenshot
            file = new File(host.getCacheDir(), getFileName());
            file.delete();
        }
        return file;
    }
}
