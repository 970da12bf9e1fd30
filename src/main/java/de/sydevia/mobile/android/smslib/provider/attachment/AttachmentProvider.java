/*
 * A content provider for an "attachments" table whose rows hold a file path in _data, and openFile
 * serves those files through openFileHelper. Insert builds a unique path under the attachments
 * folder from the free message's sender and the current date, creates the empty file, then stores
 * the row and notifies the new row's URI. Deleting a single row removes its file first and then
 * the row. The constructor fills in the static authority, content URI and MIME types from
 * ApplicationConstants; until an instance exists, they hold only their suffix values.
 */
package de.sydevia.mobile.android.smslib.provider.attachment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.provider.AbstractProvider;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class AttachmentProvider extends AbstractProvider {

	public static final String TABLE_NAME = "attachments";
	private static final String TAG = "AttachmentProvider";
	private static String AUTH = ".attachment.AttachmentProvider";
	public static String AUTHORITY;
	public static Uri CONTENT_URI = null;
	public static String CONTENT_TYPE_DIR = "attachments";
	public static String CONTENT_TYPE_ITEM = "attachments";

	public AttachmentProvider() {
		AUTHORITY = ApplicationConstants.getInstance().getProviderAuthBase()
				+ AUTH;
		CONTENT_URI = this.getProviderContentUri(AUTHORITY, TABLE_NAME);
		CONTENT_TYPE_DIR = ApplicationConstants.getInstance()
				.getProviderMimeTypeDirBase() + CONTENT_TYPE_DIR;
		CONTENT_TYPE_ITEM = ApplicationConstants.getInstance()
				.getProviderMimeItemTypeBase() + CONTENT_TYPE_ITEM;
	}

	@Override
	protected void onPrepareUriMatcher(UriMatcher uriMatcher) {
		// Match code 1 is the whole table, and 2 is a single row whose last segment is numeric.
		uriMatcher.addURI(AUTHORITY, TABLE_NAME, 1);
		uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/#", 2);

	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables(TABLE_NAME);

		int count;
		switch (getUriMatcher().match(uri)) {
		case 1:
			Log.e(TAG, "not implemented!!");
			count = database.delete(TABLE_NAME, where, whereArgs);
			break;

		case 2:
			// Segment 0 is the table name, so segment 1 is the numeric id matched by "#".
			String attID = uri.getPathSegments().get(1);
			qb.appendWhere("_id=" + attID);
			Cursor cur = qb.query(database, new String[] { "_data" }, where,
					whereArgs, null, null, null);
			// If no row matches, no file is touched and the row delete below returns 0.
			if (cur.moveToFirst()) {
				File att = new File(cur.getString(0));
				if (att.delete() == false)
					att.deleteOnExit();
			}
			cur.close();
			// Example: URI .../attachments/5 with where "filename=?" deletes with "_id=5 AND
			// (filename=?)", using the same whereArgs.
			String s = TextUtils.isEmpty(where) ? "" : " AND (" + where + ")";
			count = database
					.delete(TABLE_NAME, "_id=" + attID + s, whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String s = null;
		switch (getUriMatcher().match(uri)) {
		case 1:
			s = CONTENT_TYPE_DIR;
			break;
		case 2:
			s = CONTENT_TYPE_ITEM;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
			throws IllegalArgumentException {
		// Requires a filename and exactly one of freemessage_id or mms_id; passing both or neither
		// is rejected.
		if (!values.containsKey("filename")) {
			throw new IllegalArgumentException("KEY_FILENAME must be supplied.");
		}
		if (!(values.containsKey("freemessage_id") || values
				.containsKey("mms_id"))
				|| (values.containsKey("freemessage_id") && values
						.containsKey("mms_id"))) {
			throw new IllegalArgumentException(
					"Either KEY_FREEMESSAGE_ID or KEY_MMS_ID must be supplied.");
		}
		String path = generatePathForFile(
				values.getAsString("filename"),
				values.getAsInteger("freemessage_id"),
				values.getAsInteger("mms_id"));
		File file = new File(path);
		// Creates the empty file so that openFile can open it later; an IOException here is only
		// logged.
		if (file.exists() == false) {
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.w(TAG, e.getMessage());
			}
		}
		// openFileHelper reads the _data column. The stored filename is taken from the final path,
		// so it may carry a counter suffix such as "photo_1.jpg".
		values.put("_data", path);
		values.put("filename", new File(path).getName());
		try {
			// A row id of 0 or less, or an SQLException (which is logged), ends in the new
			// SQLException below.
			long rowID = database.insertOrThrow(TABLE_NAME, null, values);
			if (rowID > 0) {
				Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(newUri, null);
				return newUri;
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		Cursor cur;
		switch (getUriMatcher().match(uri)) {
		case 1:
			break;
		case 2:
			String attID = uri.getPathSegments().get(1);
			qb.appendWhere("_id=" + attID);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		String orderBy = sortOrder;
		// Without a caller sort order, rows are ordered by filename.
		if (TextUtils.isEmpty(sortOrder))
			orderBy = "filename";
		cur = qb.query(database, projection, selection, selectionArgs, null,
				null, orderBy);
		// Lets the notifyChange in insert refresh cursors that were opened on a matching URI.
		cur.setNotificationUri(getContext().getContentResolver(), uri);
		return cur;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// openFileHelper queries this URI and opens the path in the _data column of the single row
		// it returns.
		return openFileHelper(uri, mode);
	}

	/**
	 * With a free message id, the sender comes from the FreeMessageProvider row; if no row is
	 * found, the sender stays empty and the path has an empty directory level.
	 */
	private String generatePathForFile(String filename, Integer freemessageId,
			Integer mmsId) {
		// path: <attachments folder>/<sender>/<date>/<filename>
		String sender = "";
		if (freemessageId == null && mmsId == null) {
			throw new IllegalArgumentException(
					"Either freemessageId or mmsId needs receiver be set receiver a value other than null.");
		}
		if (freemessageId != null && mmsId == null) {
			String[] proj = new String[] { "sender" };
			String sel = "_id=?";
			String[] selArg = new String[] { Integer.toString(freemessageId) };
			Cursor cur = getContext().getContentResolver().query(
					FreeMessageProvider.messagesUri, proj, sel, selArg, null);
			if (cur.moveToFirst()) {
				sender = cur.getString(cur
						.getColumnIndex("sender"));
			}
			cur.close();
		} else {
			// TODO: Get MMS Data
			throw new UnsupportedOperationException("MMS not yet implemented.");
		}
		String folder = ApplicationConstants.getInstance()
				.getPathFolderAttachments();
		String path = folder
				+ File.separator
				+ sender
				+ File.separator
				+ DateFormat.getDateFormat(getContext()).format(new Date())
				+ File.separator + filename;
		File check = new File(path);
		try {
			// Comparing canonical paths rejects a sender or filename such as "../x" that would
			// resolve outside the attachments folder.
			if (!isInsideFolder(new File(folder + File.separator), check)) {
				throw new IllegalArgumentException(
						"Attachment path must be inside the attachments folder.");
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(
					"Attachment path could not be resolved.", e);
		}
		if (check.exists()) {
			// Example: if ".../photo.jpg" exists, the loop tries "photo_1.jpg", then
			// "photo_2.jpg", and so on until a name is free. A name without an extension, such as
			// "notes", becomes "notes_1".
			int extPos = path.lastIndexOf(".");
			// no extension in the file name itself: append the counter at the end
			if (extPos <= path.lastIndexOf(File.separator))
				extPos = path.length();
			String ext = path.substring(extPos);
			String noExt = path.substring(0, extPos);
			int counter = 0;
			do {
				counter += 1;
				check = new File(noExt + "_" + counter + ext);
			} while (check.exists());
		}
		return check.getAbsolutePath();
	}

	private static boolean isInsideFolder(File folder, File file)
			throws IOException {
		// The trailing separator stops a folder like ".../att" from matching a sibling path such
		// as ".../attic/f".
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

}
