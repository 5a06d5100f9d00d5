package us.evveno.android.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import us.evveno.android.task.TaskRunner;

public class ShareContentProvider extends ContentProvider {
	/**
	 * Replaced in attachInfo with the authority declared for the provider, so buildUri matches it
	 * once the provider is attached.
	 */
	public static String authority = "us.evveno.provider.Share";

	/**
	 * Looked up by the URI's last path segment, so a path containing a slash, such as "a/b", is
	 * stored under "a/b" but looked up as "b" and not found.
	 */
	public static Map<String, ContentItem> items = Collections
			.synchronizedMap(new HashMap<String, ContentItem>());

	public static void register(String path, ContentItem item) {
		items.put(path, item);
	}

	public static Uri buildUri(String path) {
		return Uri.parse("content://" + authority + "/" + path);
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		authority = info.authority;
		super.attachInfo(context, info);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String path = uri.getLastPathSegment();
		ContentItem item = items.get(path);
		if (item == null) {
			return null;
		}

		return item.getMimeType();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getLastPathSegment();
		final ContentItem item = items.get(path);
		// Empty paths and unregistered items are reported as missing files.
		if (TextUtils.isEmpty(path) || item == null) {
			throw new FileNotFoundException();
		}

		try {
			// The caller gets the read end while the task writes to the write end. On API 19 and
			// up the reliable pipe lets closeWithError pass a write failure to the reader; older
			// versions just close it.
			final ParcelFileDescriptor[] pipes = Build.VERSION.SDK_INT >= 19
					? ParcelFileDescriptor.createReliablePipe() : ParcelFileDescriptor.createPipe();
			TaskRunner.execute(new AsyncTask<Void, Void, Object>() {
				@Override
				protected Void doInBackground(Void... params) {
					FileOutputStream out = new FileOutputStream(pipes[1].getFileDescriptor());
					String error = null;
					try {
						item.writeTo(out);
					} catch (Exception e) {
						Log.w("ShareContentProvider", "Failure writing item into pipe", e);
						error = "Failure writing item into pipe";
					} finally {
						try {
							out.close();
							if (error != null && Build.VERSION.SDK_INT >= 19) {
								pipes[1].closeWithError(error);
							} else {
								pipes[1].close();
							}
						} catch (IOException e) {
						}
					}
					return null;
				}
			});

			return new ParcelFileDescriptor(pipes[0]);
		} catch (IOException e) {
			throw new FileNotFoundException("failure making pipe");
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (projection == null) {
			// A null projection means display name and size. Columns other than those two stay
			// null, and an unknown path yields an empty cursor.
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		}

		// decode projections into indexes
		int name = -1, size = -1;

		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
				name = i;
			}

			if (OpenableColumns.SIZE.equals(projection[i])) {
				size = i;
			}
		}

		String path = uri.getLastPathSegment();
		ContentItem item = items.get(path);

		MatrixCursor cursor = new MatrixCursor(projection);

		Object[] row = new Object[projection.length];

		if (item != null) {
			for (int i = 0; i < row.length; i++) {
				if (i == name) {
					row[i] = item.getFileName();
				}

				if (i == size) {
					row[i] = item.getSize();
				}
			}

			cursor.addRow(row);
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
