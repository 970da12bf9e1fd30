/*
 * Serves two SQLite tables, groups and group_members, as an Android content provider under an
 * authority that the constructor builds from application-wide constants. Each call is matched to
 * an integer code, and that code picks the table and any extra row filter. A group named in the
 * path is turned into its _id by querying this same provider through the content resolver; that
 * _id then filters or fills the members' group_id column. Every write notifies observers, and each
 * query cursor watches its request URI.
 */
package de.sydevia.mobile.android.smslib.provider.group;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.provider.AbstractProvider;

public class GroupProvider extends AbstractProvider {
	
    /**
     * Set only by the constructor, so it stays null until an instance exists; the URI patterns and
     * CONTENT_URI are built from it.
     */
    public static String AUTHORITY;
    /**
     * Match codes for member URIs; the codes 1 (all groups) and 2 (one group by _id) are used as
     * bare literals throughout.
     */
    private static final int MANY_GROUP_MEMBERS = 5;
    private static final int MANY_MEMBERS = 4;
    private static final int ONE_MEMBER = 3;
    private static final int ONE_GROUP_MEMBER = 6;
    private static String AUTH = ".group.GroupProvider";
    
	public static Uri CONTENT_URI = null;
	public static Uri CONTENT_URI_MEMBER = null;
	public static String CONTENT_TYPE_DIR_GROUP = "groups";
	public static String CONTENT_TYPE_ITEM_GROUP = "groups";
	public static String CONTENT_TYPE_DIR_MEMBER = "group_members";
	public static String CONTENT_TYPE_ITEM_MEMBER = "group_members";
	public static final String TABLE_NAME_GROUPS = "groups";
	public static final String TABLE_NAME_GROUPMEMBERS = "group_members";
    
    /**
     * Fills the static URIs and prefixes each MIME type string with the directory or item base
     * held by ApplicationConstants.
     */
    public GroupProvider() {
    	ApplicationConstants appConst = ApplicationConstants.getInstance();
    	AUTHORITY = appConst.getProviderAuthBase() + AUTH;
    	CONTENT_URI = getProviderContentUri(AUTHORITY, TABLE_NAME_GROUPS);
    	CONTENT_URI_MEMBER = getProviderContentUri(AUTHORITY, TABLE_NAME_GROUPMEMBERS);
    	CONTENT_TYPE_DIR_GROUP = appConst.getProviderMimeTypeDirBase() + CONTENT_TYPE_DIR_GROUP;
    	CONTENT_TYPE_ITEM_GROUP = appConst.getProviderMimeItemTypeBase() + CONTENT_TYPE_ITEM_GROUP;
    	CONTENT_TYPE_DIR_MEMBER = appConst.getProviderMimeTypeDirBase() + CONTENT_TYPE_DIR_MEMBER;
    	CONTENT_TYPE_ITEM_MEMBER = appConst.getProviderMimeItemTypeBase() + CONTENT_TYPE_ITEM_MEMBER;
    }

	@Override
	protected void onPrepareUriMatcher(UriMatcher uriMatcher) {
    	uriMatcher.addURI(AUTHORITY, TABLE_NAME_GROUPS, 1);
    	uriMatcher.addURI(AUTHORITY, TABLE_NAME_GROUPS + "/#", 2);
    	uriMatcher.addURI(AUTHORITY, TABLE_NAME_GROUPS +"/*", MANY_GROUP_MEMBERS);
    	uriMatcher.addURI(AUTHORITY, TABLE_NAME_GROUPMEMBERS, MANY_MEMBERS);
    	uriMatcher.addURI(AUTHORITY, TABLE_NAME_GROUPMEMBERS + "/#", ONE_MEMBER);
    	uriMatcher.addURI(AUTHORITY, TABLE_NAME_GROUPS +"/*/#", ONE_GROUP_MEMBER);
	}

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        switch (getUriMatcher().match(uri)) {
        case 1:
        	count = database.delete(TABLE_NAME_GROUPS, where, whereArgs);
            break;
        case 2:
        	String group_id = uri.getPathSegments().get(1);
            // The caller's clause is wrapped in parentheses and ANDed, so where "name=?" turns
            // into "_id=7 AND (name=?)" for groups/7.
            String restriction = TextUtils.isEmpty(where) ? "" : (" AND (" + where + ")");
            count = database.delete(TABLE_NAME_GROUPS,
            		"_id=" + group_id + restriction,
            		whereArgs);
            break;
        case ONE_MEMBER:
        	String member_id = uri.getPathSegments().get(1);
            restriction = TextUtils.isEmpty(where) ? "" : (" AND (" + where + ")");
            count = database.delete(TABLE_NAME_GROUPMEMBERS,
            		"_id=" + member_id + restriction,
            		whereArgs);
            break;
        case MANY_MEMBERS:
        	count = database.delete(TABLE_NAME_GROUPMEMBERS, where, whereArgs);
        	break;
        case MANY_GROUP_MEMBERS:
        	String group_name = uri.getPathSegments().get(1);
            restriction = TextUtils.isEmpty(where) ? "" : (" AND (" + where + ")");
            // The group id is looked up while the group row still exists, so the members go first;
            // if the groups row were deleted first, the lookup would return -1 and no member would
            // match. The caller's where clause applies only to the group row.
            count = database.delete(TABLE_NAME_GROUPMEMBERS,
            		"group_id=?",
            		new String[] {Integer.toString(getGroupIdByName(group_name))});
            // The count is the sum of both deletes. Here the name takes the first placeholder,
            // ahead of the caller's arguments.
            count +=database.delete(TABLE_NAME_GROUPS,
            		"name=?" + restriction,
            		prependArg(group_name, whereArgs));
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Observers are notified on the request URI, not on each deleted row.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String retValue;
    	switch (getUriMatcher().match(uri)) {
        case 1:
            retValue = CONTENT_TYPE_DIR_GROUP;
            break;
        case 2:
        	retValue = CONTENT_TYPE_ITEM_GROUP;
        	break;
        case MANY_GROUP_MEMBERS:
        	retValue = CONTENT_TYPE_DIR_MEMBER;
        	break;
        case MANY_MEMBERS:
        	retValue = CONTENT_TYPE_DIR_MEMBER;
        	break;
        case ONE_MEMBER:
        	retValue = CONTENT_TYPE_ITEM_MEMBER;
        	break;
        case ONE_GROUP_MEMBER:
        	retValue = CONTENT_TYPE_ITEM_MEMBER;
        	break;	
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    	
    	return retValue;
    }
	
    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	int uriID = getUriMatcher().match(uri);
    	long rowID = insertWithoutNotify(uriID, uri, values, database);
    	Uri newUri;
        switch (uriID) {
        case 1:
        case 2:
            // The notification and the returned URI name the new row, for example groups/15, not
            // the URI the caller passed in.
            newUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        case MANY_MEMBERS:
        case ONE_MEMBER:
        case MANY_GROUP_MEMBERS:
        	newUri = ContentUris.withAppendedId(CONTENT_URI_MEMBER, rowID);
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }
        // Unknown codes have already thrown inside insertWithoutNotify, so reaching this line
        // needs a code that passes there but has no case here.
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
    	int uriID = getUriMatcher().match(uri);
    	int count = 0;
        // Each failed row throws out of the loop, so the count returned equals values.length
        // whenever the method returns. An empty array gives 0 and still notifies.
        for (ContentValues cv : values) {
        	insertWithoutNotify(uriID, uri, cv, database);
        	count++;
        }
		// Only one notification is sent for the whole batch, on the request URI.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
    }
    
    /**
     * Shared by insert and bulkInsert so that a batch produces no notification per row.
     */
    private long insertWithoutNotify(int uriID, Uri uri, ContentValues values, SQLiteDatabase database) {
        long rowID;
        
        switch (uriID) {
        case 1:
        case 2:
            rowID = database.insert(TABLE_NAME_GROUPS, null, values);
            break;
        case MANY_MEMBERS:
        case ONE_MEMBER:
        	rowID = database.insert(TABLE_NAME_GROUPMEMBERS, null, values);
        	break;
        case MANY_GROUP_MEMBERS:
        	String group_name = uri.getPathSegments().get(1);
        	// Writes group_id into the caller's ContentValues object. An unknown name stores -1.
        	values.put("group_id", getGroupIdByName(group_name));
        	rowID = database.insert(TABLE_NAME_GROUPMEMBERS, null, values);
        	break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure; that becomes an SQLException so callers
        // never receive an invalid row id.
        if (rowID <= 0) throw new SQLException("Failed to insert row into " + uri);
        return rowID;
    	
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (getUriMatcher().match(uri)) {
        case 1:
        	qb.setTables(TABLE_NAME_GROUPS);
            break;
        case 2:
        	qb.setTables(TABLE_NAME_GROUPS);
            // SQLiteQueryBuilder ANDs this fixed condition with the caller's selection.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case ONE_MEMBER:
        	qb.setTables(TABLE_NAME_GROUPMEMBERS);
        	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
        	break;
        case MANY_MEMBERS:
        	qb.setTables(TABLE_NAME_GROUPMEMBERS);
        	break;
        case MANY_GROUP_MEMBERS:
        	qb.setTables(TABLE_NAME_GROUPMEMBERS);
        	String group_name = uri.getPathSegments().get(1);
        	// The id is inlined as an integer, so an unknown group name filters on group_id=-1 and
        	// the query returns no rows.
        	int group_id = getGroupIdByName(group_name);
        	qb.appendWhere("group_id="+group_id);
        	break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Run the query.

        Cursor cur = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data changes.
        cur.setNotificationUri(getContext().getContentResolver(), uri);

        return cur;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;

        switch (getUriMatcher().match(uri)) {
        case 1:
            count = database.update(TABLE_NAME_GROUPS,
            		values, 
            		where,
            		whereArgs  
            		);
            break;

        case 2:
        	String group_id = uri.getPathSegments().get(1);
            String restriction = TextUtils.isEmpty(where) ? "" : (" AND (" + where + ")");
            count = database.update(TABLE_NAME_GROUPS,
            		values,
            							"_id=" + group_id + restriction, 
            		whereArgs);
            break;
        
        case ONE_MEMBER:
        	String member_id = uri.getPathSegments().get(1);
            restriction = TextUtils.isEmpty(where) ? "" : (" AND (" + where + ")");
            count = database.update(TABLE_NAME_GROUPMEMBERS,
            		values, 
            		"_id=" + member_id + restriction,
            		whereArgs);
            break;
        case MANY_MEMBERS:
        	count = database.update(TABLE_NAME_GROUPMEMBERS, values, where, whereArgs);
        	break;
        case MANY_GROUP_MEMBERS:
        	String group_name = uri.getPathSegments().get(1);
            restriction = TextUtils.isEmpty(where) ? "" : (" AND (" + where + ")");
            // For groups/work where work has _id 3, where "phone=?" and args ["123"], this becomes
            // "group_id=? AND (phone=?)" with ["3","123"].
            count = database.update(TABLE_NAME_GROUPMEMBERS,
            		values,
            		"group_id=?" + restriction,
            		prependArg(Integer.toString(getGroupIdByName(group_name)), whereArgs));
            
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

		getContext().getContentResolver().notifyChange(uri, null);
		
        return count;
    }

    /**
     * Goes through the content resolver and this provider's own query with code 1. It returns the
     * _id of the first row with that name, or -1 if none exists; the cursor is closed on both
     * paths.
     */
    private int getGroupIdByName(String groupName) {
		ContentResolver cr = getContext().getContentResolver();
		Cursor res = cr.query(CONTENT_URI, new String[] {"_id"}, "name=?", new String[] {groupName}, null);
		try {
			if(res.moveToFirst()) {
				return res.getInt(res.getColumnIndex("_id"));
			}
		} finally {
			res.close();
		}
		return -1;
	}

    // Puts the given value in front of the selection arguments.
    private static String[] prependArg(String first, String[] args) {
    	// A null argument array, the usual case with no caller selection, yields a single-element
    	// array, so prependArg("work", null) gives ["work"].
    	if (args == null) {
    		return new String[] {first};
    	}
    	String[] result = new String[args.length + 1];
    	result[0] = first;
    	System.arraycopy(args, 0, result, 1, args.length);
    	return result;
    }
}
