/*
 * Reads the library's constants, functions and expressions from three content provider tables and
 * renders them either as a sectioned plain-text script or as an indented JSON document. run writes
 * the text form to the storage export file, calls onComplete, and reports the outcome in a toast.
 * On success it then asks the media scanner to index the new file. The JSON form comes from
 * buildExportJson, which run does not call.
 */
package us.evveno.android.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.evveno.android.backup.BackgroundTask;
import us.evveno.android.backup.MediaScannerClient;
import us.evveno.android.util.ToastNotifier;

public class LibraryExportTask extends BackgroundTask {

	/**
	 * Each section queries its table with no selection or sort order, so rows come in the
	 * provider's default order. Each cursor is read to the end and closed before the next query
	 * reuses the variable.
	 */
	public static String buildExportText(Context context) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("## Library export\n");
		// Constants
		sb.append("## Constants\n");
		
		ContentResolver resolver = context.getContentResolver();
		
		Cursor cursor = resolver.query(LibraryContract.ConstantsContract.getConstantsUri(), new String[] {"name", "subscript", "expression"}, null, null, null);
		
		int columnName = cursor.getColumnIndex("name");
		int columnSubscript = cursor.getColumnIndex("subscript");
		int columnExpression = cursor.getColumnIndex("expression");
		
		while (cursor.moveToNext()) {
			String name = cursor.getString(columnName);
			String subscript = cursor.getString(columnSubscript);
			String expression = cursor.getString(columnExpression);
			
			// Example: name "g", subscript "0" and expression "9.81" give the line "def
			// g[0]=9.81"; an empty or null subscript drops the brackets entirely.
			sb.append("def ").append(name);
            if (!TextUtils.isEmpty(subscript)) {
            	sb.append("[");
            	sb.append(subscript);
            	sb.append("]");
            }
            sb.append("=");
			sb.append(expression).append("\n");
		}
		
		cursor.close();
		
		sb.append("\n## Functions\n");
		
		cursor = resolver.query(LibraryContract.FunctionsContract.getFunctionsUri(), new String[] {"name", "params", "expression"}, null, null, null);
		
		columnName = cursor.getColumnIndex("name");
		int columnParams = cursor.getColumnIndex("params");
		columnExpression = cursor.getColumnIndex("expression");
		
		while (cursor.moveToNext()) {
			String name = cursor.getString(columnName);
			String params = cursor.getString(columnParams);
			String expression = cursor.getString(columnExpression);
			
			// Example: name "f", params "x,y" and body "x+y" give "def f(x,y) {", the body, then
			// "}" on separate lines; with no params the header still carries "()".
			sb.append("def ").append(name);
			if (!TextUtils.isEmpty(params)) {
				sb.append("(").append(params).append(")");
			} else {
				sb.append("()");
			}
			sb.append(" {\n");
			sb.append(expression);
			sb.append("\n}\n");
		}
		
		cursor.close();
		
		sb.append("\n## Expressions\n");
		
		cursor = resolver.query(LibraryContract.ExpressionsContract.getExpressionsUri(), new String[] {"name", "description", "expression", "type"}, null, null, null);
		
		columnName = cursor.getColumnIndex("name");
		int columnDescription = cursor.getColumnIndex("description");
		columnExpression = cursor.getColumnIndex("expression");
		int columnType = cursor.getColumnIndex("type");
		
		while (cursor.moveToNext()) {
			String name = cursor.getString(columnName);
			String description = cursor.getString(columnDescription);
			String expression = cursor.getString(columnExpression);
			String type = cursor.getString(columnType);
			
			// The description becomes a "# " line above the expression only when it is non-empty.
			if (!TextUtils.isEmpty(description)) {
				sb.append("# ").append(description).append("\n");
			}
			sb.append("exp<").append(type).append(">");
			// JSONObject.quote wraps the name in double quotes and escapes quotes, backslashes and
			// control characters, so a name such as say hi is written as "say hi" and stays one
			// token.
			sb.append(" ").append(JSONObject.quote(name)).append(" {\n");
			sb.append(expression);
			sb.append("\n}\n");
		}
		
		cursor.close();
		
		return sb.toString();
	}
	
	/**
	 * Builds one object holding the arrays "constants", "functions" and "expressions", and returns
	 * it with two-space indentation. Unlike the text form, it also carries descriptions and status
	 * codes. With org.json, putting a null value removes the key, so a null column is left out of
	 * that entry.
	 */
	public static String buildExportJson(Context context) throws JSONException {
		JSONObject root = new JSONObject();
		
		JSONArray constants = new JSONArray();
		
		ContentResolver resolver = context.getContentResolver();
		
		Cursor cursor = resolver.query(LibraryContract.ConstantsContract.getConstantsUri(), new String[] {"name", "subscript", "expression", "description", "status"}, null, null, null);
		
		int columnName = cursor.getColumnIndex("name");
		int columnSubscript = cursor.getColumnIndex("subscript");
		int columnExpression = cursor.getColumnIndex("expression");
		int columnDescription = cursor.getColumnIndex("description");
		int columnStatus = cursor.getColumnIndex("status");
		
		while (cursor.moveToNext()) {
			String name = cursor.getString(columnName);
			String subscript = cursor.getString(columnSubscript);
			String expression = cursor.getString(columnExpression);
			String description = cursor.getString(columnDescription);
			int status = cursor.getInt(columnStatus);
			
			JSONObject constant = new JSONObject();
			
			constant.put("name", name);
			constant.put("subscript", subscript);
			constant.put("description", description);
			constant.put("status", status);
			constant.put("expression", expression);
			
			constants.put(constant);
		}
		
		cursor.close();
		
		root.put("constants", constants);

		JSONArray functions = new JSONArray();
	
		cursor = resolver.query(LibraryContract.FunctionsContract.getFunctionsUri(), new String[] {"name", "params", "expression", "description", "status"}, null, null, null);

		columnName = cursor.getColumnIndex("name");
		int columnParams = cursor.getColumnIndex("params");
		columnExpression = cursor.getColumnIndex("expression");
		columnDescription = cursor.getColumnIndex("description");
		columnStatus = cursor.getColumnIndex("status");
		
		while (cursor.moveToNext()) {
			String name = cursor.getString(columnName);
			String params = cursor.getString(columnParams);
			String expression = cursor.getString(columnExpression);
			String description = cursor.getString(columnDescription);
			int status = cursor.getInt(columnStatus);
			
			JSONObject function = new JSONObject();
			
			function.put("name", name);
			function.put("params", params);
			function.put("description", description);
			function.put("status", status);
			// Expressions stored as JSON object text (starting with "{") are parsed and nested as
			// real objects with their "count" and "selected" keys removed. A text that starts with
			// "{" but does not parse throws JSONException out of this method. Any other text is
			// kept as a plain string.
			if (expression != null && expression.startsWith("{")) {
				JSONObject object = new JSONObject(expression);
				object.remove("count");
				object.remove("selected");
				function.put("expression", object);
			} else {
				function.put("expression", expression);				
			}
			
			functions.put(function);
		}
		
		cursor.close();
		
		root.put("functions", functions);

		JSONArray expressions = new JSONArray();
		
		cursor = resolver.query(LibraryContract.ExpressionsContract.getExpressionsUri(), new String[] {"name", "description", "expression", "type"}, null, null, null);
		
		columnName = cursor.getColumnIndex("name");
		columnDescription = cursor.getColumnIndex("description");
		columnExpression = cursor.getColumnIndex("expression");
		int columnType = cursor.getColumnIndex("type");
		
		while (cursor.moveToNext()) {
			String name = cursor.getString(columnName);
			String description = cursor.getString(columnDescription);
			String expression = cursor.getString(columnExpression);
			String type = cursor.getString(columnType);
			
			JSONObject expObj = new JSONObject();
			
			expObj.put("name", name);
			expObj.put("description", description);
			expObj.put("type", type);
			if (expression != null && expression.startsWith("{")) {
				JSONObject object = new JSONObject(expression);
				object.remove("count");
				object.remove("selected");
				expObj.put("expression", object);
			} else {
				expObj.put("expression", expression);
			}
			
			expressions.put(expObj);
		}
		
		cursor.close();
		
		root.put("expressions", expressions);
		
		// The three arrays are added in a fixed order, and toString(2) renders the result with
		// two-space indentation.
		return root.toString(2);
	}
	
	@Override
	public void run() {
		boolean ok = true;
		
		if (!storage.directory.exists()) {
			storage.directory.mkdirs();
		}
		
		File file = storage.exportFile();
		String fileName = file.getAbsolutePath();
		String message = "Saved as " + fileName;
		// Export the library as a text file
		try {
			String buf = buildExportText(context);
			// FileWriter truncates an existing file, so each export replaces the previous one
			// rather than appending.
			FileWriter writer = new FileWriter(file);
			try {
				writer.write(buf);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			ok = false;
			message = "Failed " + e.getMessage();
			e.printStackTrace();
		}

		onComplete();
		
		new ToastNotifier(context, message, Toast.LENGTH_LONG).post();
		
		if (ok) {
			// setConnection runs before connect, so the listener already holds the connection when
			// the scanner starts calling it back.
			MediaScannerClient mediaListener = new MediaScannerClient(fileName, "text/plain");
			MediaScannerConnection connection = new MediaScannerConnection(context, mediaListener);
			mediaListener.setConnection(connection);
			connection.connect();
		}
	}

	/**
	 * Passes null for all three BackgroundTask constructor arguments; run still reads the
	 * inherited storage and context fields.
	 */
	protected LibraryExportTask() {
		super(null, null, null);
	}
}
