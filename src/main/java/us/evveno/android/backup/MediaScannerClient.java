package us.evveno.android.backup;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has one written file scanned, so that it shows up for other apps, and then disconnects.
 */
public class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private final String path;
    private final String mimeType;
    private MediaScannerConnection connection;

    public MediaScannerClient(String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
    }

    public void setConnection(MediaScannerConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(path, mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
