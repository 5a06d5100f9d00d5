/*
 * Renders a screen element to a PNG file in the app cache once, then serves that file's bytes and
 * length. Subclasses supply writeContent; getCachedFile calls it on first need, and writeTo and
 * getSize both go through getCachedFile.
 */
package us.evveno.android.util;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A screen element that can be shared as a PNG image through
 * {@link ShareContentProvider}.
 */
public abstract class ScreenContentItem implements ContentItem {

	protected AppCompatActivity host;
	private File cachedFile;

	public ScreenContentItem(AppCompatActivity context) {
		host = context;
	}

	@Override
	public String getFileName() {
		return host.getSupportActionBar().getTitle().toString() + ".png";
	}

	@Override
	public void writeTo(FileOutputStream out) throws IOException {
		File content = getCachedFile();
		if (content != null) {
			FileInputStream input = new FileInputStream(content);
			try {
				byte[] bytes = new byte[1024];
				int count;
				// read returns -1 at end of stream, which ends the copy; if no file could be made,
				// nothing is written.
				while ((count = input.read(bytes)) > 0) {
					out.write(bytes, 0, count);
				}
			} finally {
				input.close();
			}
		}
	}

	@Override
	public Long getSize() {
		File content = getCachedFile();
		return content == null ? null : content.length();
	}

	protected abstract void writeContent(FileOutputStream out);

	@Override
	public String getMimeType() {
		return "image/png";
	}

	/**
	 * Synchronized so concurrent callers render only once. If writing fails the field stays null,
	 * so the next call tries again and getSize meanwhile returns null.
	 */
	public synchronized File getCachedFile() {
		if (cachedFile == null) {
			File dir = host.getCacheDir();
			File file = new File(dir, getFileName());
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					writeContent(out);
				} finally {
					out.close();
				}
				file.deleteOnExit();

				cachedFile = file;
			} catch (Exception e) {
				Log.w("ScreenContentItem", "Failure writing item into file", e);
			}
		}
		return cachedFile;
	}
}
