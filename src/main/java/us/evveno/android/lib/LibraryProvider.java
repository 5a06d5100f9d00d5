/*
 * Content provider for the library, storing constants, functions and expressions in three SQLite
 * tables of library.db. attachInfo records the authority before the framework calls onCreate,
 * which builds the URI matcher from it: codes 1, 3 and 5 address a whole table and 2, 4 and 6 a
 * single row by id. query maps requested columns through a per-table projection map so every table
 * answers to the same names, including computed formula, type and status columns. insert, update
 * and delete notify the content resolver, and query registers each cursor on its request URI so
 * open cursors hear those changes.
 */
package us.evveno.android.lib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * Provides access to the library database. Internally it uses a SQL database.
 */
public class LibraryProvider extends ContentProvider {

	/**
	 * Maps each public column name to the SQL that yields it for constants; all three maps are
	 * filled once in the static block.
	 */
	private static HashMap<String, String> constantsColumns;
	private static HashMap<String, String> expressionsColumns;
	private static HashMap<String, String> functionsColumns;

	/**
	 * Creates the version 9 schema for new databases and migrates older ones step by step.
	 */
	private static class LibraryDatabaseHelper extends SQLiteOpenHelper {

		LibraryDatabaseHelper(Context context) {
			// Raising the 9 makes onUpgrade run on existing databases, so each raise needs a
			// matching guarded step there and matching columns in onCreate.
			super(context, "library.db", null, 9);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// New databases get the final columns directly and never pass through onUpgrade.
			db.execSQL("CREATE TABLE constants (_id INTEGER PRIMARY KEY,name TEXT,subscript TEXT,expression TEXT,description TEXT,modified INTEGER,status INTEGER NOT NULL DEFAULT 0,category TEXT,owner TEXT);");

			db.execSQL("CREATE TABLE functions (_id INTEGER PRIMARY KEY,name TEXT,params TEXT,expression TEXT,description TEXT,modified INTEGER,status INTEGER NOT NULL DEFAULT 0,category TEXT,owner TEXT);");

			db.execSQL("CREATE TABLE expressions (_id INTEGER PRIMARY KEY,name TEXT,expression TEXT,description TEXT,modified INTEGER,type TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each step is guarded by "oldVersion < n", so an older database runs every later step
			// in order, unless it was rebuilt in the final schema by onCreate.
			if (oldVersion < 2) {
				Log.w("LibraryProvider", "Upgrading database from version " + oldVersion + " to " + newVersion
						+ ", which will destroy all old data");
				// Databases older than version 2 lose all data: the tables are rebuilt in the
				// current schema and the return skips every later step.
				db.execSQL("DROP TABLE IF EXISTS constants");
				db.execSQL("DROP TABLE IF EXISTS functions");
				db.execSQL("DROP TABLE IF EXISTS expressions");
				onCreate(db);
				return;
			}
			// A version 3 database runs this step and then the steps for below 5, 7, 8 and 9.
			if (oldVersion < 4) {
				db.execSQL("DROP TABLE IF EXISTS graphs");
				db.execSQL("ALTER TABLE expressions ADD type TEXT");
			}
			if (oldVersion < 5) {
				// Rows that have no type are given e.
				db.execSQL("UPDATE expressions SET TYPE='e' WHERE TYPE IS NULL");
			} else if (oldVersion == 5) {
				// A version 5 database repeats the type column and fill; any exception from either
				// statement is swallowed, so the later steps still run.
				try {
					db.execSQL("ALTER TABLE expressions ADD type TEXT");
					db.execSQL("UPDATE expressions SET TYPE='e' WHERE TYPE IS NULL");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 7) {
				// Existing constants get status 0 and empty category and owner.
				db.execSQL("ALTER TABLE constants ADD status INTEGER NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE constants ADD category TEXT");
				db.execSQL("ALTER TABLE constants ADD owner TEXT");
				db.execSQL("UPDATE constants SET status=0");
			}
			if (oldVersion < 8) {
				db.execSQL("ALTER TABLE functions ADD status INTEGER NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE functions ADD category TEXT");
				db.execSQL("ALTER TABLE functions ADD owner TEXT");
				db.execSQL("UPDATE functions SET status=0");
			}
			if (oldVersion < 9) {
				db.execSQL("ALTER TABLE functions ADD params TEXT");
				// Values move from the args column into the new params column, and args is then
				// cleared.
				db.execSQL("UPDATE functions SET params = args");
				db.execSQL("UPDATE functions SET args = NULL");
			}
		}
	}

	/**
	 * Built in onCreate from the authority that attachInfo stores.
	 */
	private UriMatcher uriMatcher;
	/**
	 * SQLiteOpenHelper opens the file, and runs onCreate or onUpgrade, on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	private LibraryDatabaseHelper dbHelper;

	static {
		// Constants column projection map
		constantsColumns = new HashMap<String, String>();
		constantsColumns.put("_id", "_id");
		constantsColumns.put("name", "name");
		constantsColumns.put("subscript", "subscript");
		constantsColumns.put("expression", "expression");
		constantsColumns.put("description", "description");
		constantsColumns.put("modified", "modified");
		// Name g, subscript 0 and expression 9.81 give g[0]=9.81; an empty or null subscript gives
		// g=9.81, since LENGTH of null is null and the CASE falls to its else branch.
		constantsColumns.put("formula",
				"name||(CASE WHEN LENGTH(SUBSCRIPT) > 0 THEN '['||SUBSCRIPT||']' ELSE '' END)||'='||expression as formula");
		// The constants table has no type column, so a literal c is returned.
		constantsColumns.put("type", "'c' as type");
		constantsColumns.put("status", "status");

		// Functions column projection map
		functionsColumns = new HashMap<String, String>();
		functionsColumns.put("_id", "_id");
		functionsColumns.put("name", "name");
		functionsColumns.put("params", "params");
		functionsColumns.put("expression", "expression");
		functionsColumns.put("description", "description");
		functionsColumns.put("modified", "modified");
		// Name f and params x give f(x); since || with a null yields null, a null name or params
		// makes the whole formula null.
		functionsColumns.put("formula", "name||'('||params||')' as formula");
		functionsColumns.put("type", "'f' as type");
		functionsColumns.put("status", "status");

		// Expressions column projection map
		expressionsColumns = new HashMap<String, String>();
		expressionsColumns.put("_id", "_id");
		expressionsColumns.put("name", "name");
		expressionsColumns.put("expression", "expression");
		expressionsColumns.put("description", "description");
		expressionsColumns.put("modified", "modified");
		// Expressions have no parameters, so their formula is just the name.
		expressionsColumns.put("formula", "name as formula");
		expressionsColumns.put("type", "type");
		// The expressions table has no status column, so every expression reports status 0.
		expressionsColumns.put("status", "0 as status");
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// Must come before super.attachInfo, which calls onCreate, where the matcher is built from
		// this authority.
		LibraryContract.authority = info.authority;
		super.attachInfo(context, info);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		String finalWhere;

		switch (uriMatcher.match(uri)) {
			case 1:
				count = db.delete("constants", where, whereArgs);
				break;

			case 2:
				// Segment 1 is the id of the item URI; the caller's where is parenthesized and
				// ANDed, so constants/5 with name=? becomes _id=5 AND (name=?) and an OR inside it
				// cannot reach other rows.
				String constantId = uri.getPathSegments().get(1);
				finalWhere = "_id=" + constantId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where
								+ ')' : "");

				count = db.delete("constants", finalWhere, whereArgs);
				break;

			case 3:
				count = db.delete("functions", where, whereArgs);
				break;

			case 4:
				String functionId = uri.getPathSegments().get(1);
				finalWhere = "_id=" + functionId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where
								+ ')' : "");

				count = db.delete("functions", finalWhere, whereArgs);
				break;

			case 5:
				count = db.delete("expressions", where, whereArgs);
				break;

			case 6:
				String expressionId = uri.getPathSegments().get(1);
				finalWhere = "_id=" + expressionId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where
								+ ')' : "");

				count = db.delete("expressions", finalWhere, whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies the request URI even when no row was deleted; unknown URIs have already thrown.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// Table URIs get a directory MIME type and single-row URIs an item type.
		switch (uriMatcher.match(uri)) {
			case 1:
				type = "vnd.android.cursor.dir/us.evveno.constant";
				break;

			case 2:
				type = "vnd.android.cursor.item/us.evveno.constant";
				break;

			case 3:
				type = "vnd.android.cursor.dir/us.evveno.function";
				break;

			case 4:
				type = "vnd.android.cursor.item/us.evveno.function";
				break;

			case 5:
				type = "vnd.android.cursor.dir/us.evveno.expression";
				break;

			case 6:
				type = "vnd.android.cursor.item/us.evveno.expression";
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri newUri = null;
		ContentValues values;
		// Only table URIs accept inserts; item URIs fall to the default branch and throw.
		switch (uriMatcher.match(uri)) {
			case 1:
				if (initialValues != null) {
					// Works on a copy, so the defaults added below do not change the caller's
					// values.
					values = new ContentValues(initialValues);
				} else {
					values = new ContentValues();
				}

				Long now = System.currentTimeMillis();

				// Make sure that the fields are all set
				if (values.containsKey("name") == false) {
					throw new IllegalArgumentException("Missing constant name");
				}
				if (values.containsKey("expression") == false) {
					throw new IllegalArgumentException("Missing constant expression");
				}
				// modified defaults to the current time in milliseconds, and status to 0.
				if (values.containsKey("modified") == false) {
					values.put("modified", now);
				}
				if (values.containsKey("status") == false) {
					values.put("status", 0);
				}

				SQLiteDatabase db = dbHelper.getWritableDatabase();
				long rowId = db.insert("constants", null, values);
				// SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException; on
				// success the new row's URI is notified and returned.
				if (rowId > 0) {
					newUri = ContentUris.withAppendedId(LibraryContract.ConstantsContract.getConstantsUri(), rowId);
					getContext().getContentResolver().notifyChange(newUri, null);
				} else {
					throw new SQLException("Failed to insert row into " + uri);
				}
				break;

			case 3:
				if (initialValues != null) {
					values = new ContentValues(initialValues);
				} else {
					values = new ContentValues();
				}

				now = System.currentTimeMillis();

				// Make sure that the fields are all set
				if (values.containsKey("name") == false) {
					throw new IllegalArgumentException("Missing function name");
				}
				if (values.containsKey("expression") == false) {
					throw new IllegalArgumentException("Missing function expression");
				}
				if (values.containsKey("modified") == false) {
					values.put("modified", now);
				}
				if (values.containsKey("status") == false) {
					values.put("status", 0);
				}

				db = dbHelper.getWritableDatabase();
				rowId = db.insert("functions", null, values);
				if (rowId > 0) {
					newUri = ContentUris.withAppendedId(LibraryContract.FunctionsContract.getFunctionsUri(), rowId);
					getContext().getContentResolver().notifyChange(newUri, null);
				} else {
					throw new SQLException("Failed to insert row into " + uri);
				}
				break;

			case 5:
				if (initialValues != null) {
					values = new ContentValues(initialValues);
				} else {
					values = new ContentValues();
				}

				now = System.currentTimeMillis();

				// Make sure that the fields are all set
				if (values.containsKey("name") == false) {
					throw new IllegalArgumentException("Missing expression name");
				}
				if (values.containsKey("expression") == false) {
					throw new IllegalArgumentException("Missing expression expression");
				}
				// Expressions also require a type, and get no status default because their table
				// has none.
				if (values.containsKey("type") == false) {
					throw new IllegalArgumentException("Missing type expression");
				}
				if (values.containsKey("modified") == false) {
					values.put("modified", now);
				}

				db = dbHelper.getWritableDatabase();
				rowId = db.insert("expressions", null, values);
				if (rowId > 0) {
					newUri = ContentUris.withAppendedId(LibraryContract.ExpressionsContract.getExpressionsUri(), rowId);
					getContext().getContentResolver().notifyChange(newUri, null);
				} else {
					throw new SQLException("Failed to insert row into " + uri);
				}
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return newUri;
	}

	@Override
	public boolean onCreate() {
		// NO_MATCH makes unregistered paths return -1, which each switch sends to its default
		// branch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(LibraryContract.authority, "constants", 1);
		// The # wildcard matches only digits, so ids used in the item branches are numeric.
		uriMatcher.addURI(LibraryContract.authority, "constants/#", 2);

		uriMatcher.addURI(LibraryContract.authority, "functions", 3);
		uriMatcher.addURI(LibraryContract.authority, "functions/#", 4);

		uriMatcher.addURI(LibraryContract.authority, "expressions", 5);
		uriMatcher.addURI(LibraryContract.authority, "expressions/#", 6);

		dbHelper = new LibraryDatabaseHelper(getContext());
		// No database is opened here; that waits for the first query or change.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;
		switch (uriMatcher.match(uri)) {
			case 1:
				qb.setTables("constants");
				qb.setProjectionMap(constantsColumns);

				// Table queries default to name order, then subscript for constants; single-row
				// queries use the caller's order as given.
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = "name ASC, subscript ASC";
				} else {
					orderBy = sortOrder;
				}
				break;

			case 2:
				qb.setTables("constants");
				qb.setProjectionMap(constantsColumns);
				// The builder ANDs this row filter with the caller's selection.
				qb.appendWhere("_id=" + uri.getLastPathSegment());
				orderBy = sortOrder;
				break;

			case 3:
				qb.setTables("functions");
				qb.setProjectionMap(functionsColumns);

				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = "name ASC";
				} else {
					orderBy = sortOrder;
				}
				break;

			case 4:
				qb.setTables("functions");
				qb.setProjectionMap(functionsColumns);
				qb.appendWhere("_id=" + uri.getLastPathSegment());
				orderBy = sortOrder;
				break;

			case 5:
				qb.setTables("expressions");
				qb.setProjectionMap(expressionsColumns);

				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = "name ASC";
				} else {
					orderBy = sortOrder;
				}
				break;

			case 6:
				qb.setTables("expressions");
				qb.setProjectionMap(expressionsColumns);
				qb.appendWhere("_id=" + uri.getLastPathSegment());
				orderBy = sortOrder;
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The projection map rewrites requested names, e.g. formula on functions becomes
		// name||'('||params||')' as formula; a null projection selects every mapped column.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// The cursor watches this URI and its descendants, so a table cursor also hears the
		// per-row notification sent by insert.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		String finalWhere;

		switch (uriMatcher.match(uri)) {
			case 1:
				count = db.update("constants", values, where, whereArgs);
				break;

			case 2:
				// Item URIs narrow the update the same way delete does, with the caller's where
				// parenthesized after the id.
				String constantId = uri.getPathSegments().get(1);
				finalWhere = "_id=" + constantId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where
								+ ')' : "");

				count = db.update("constants", values, finalWhere, whereArgs);
				break;

			case 3:
				count = db.update("functions", values, where, whereArgs);
				break;

			case 4:
				String functionId = uri.getPathSegments().get(1);
				finalWhere = "_id=" + functionId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where
								+ ')' : "");

				count = db.update("functions", values, finalWhere, whereArgs);
				break;

			case 5:
				count = db.update("expressions", values, where, whereArgs);
				break;

			case 6:
				String expressionId = uri.getPathSegments().get(1);
				finalWhere = "_id=" + expressionId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where
								+ ')' : "");

				count = db.update("expressions", values, finalWhere, whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Sent after every matched update, whether or not any row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
