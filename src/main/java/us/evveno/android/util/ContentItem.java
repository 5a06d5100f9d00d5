/*
 * Describes shareable content: its file name, byte size, MIME type, and byte stream.
 */
package us.evveno.android.util;

import java.io.FileOutputStream;
import java.io.IOException;

public interface ContentItem {

	String getFileName();

	void writeTo(FileOutputStream out) throws IOException;

	Long getSize();
	
	String getMimeType();
}
