/*
 * Stand-in for a part of an MMS in the MMS library (mms.lib.core.model), written for this project
 * from its callers; not the library's code.
 */
package mms.lib.core.model;

import android.net.Uri;

/**
 * One part of an MMS, stored at content://mms/part/#.
 */
public abstract class MmsPart {

	final Uri uri;
	final String contentType;

	MmsPart(Uri uri, String contentType) {
		this.uri = uri;
		this.contentType = contentType;
	}

	public Uri getUri() {
		return uri;
	}
}
