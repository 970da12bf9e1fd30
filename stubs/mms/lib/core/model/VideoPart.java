/*
 * Stand-in for the video part of an MMS in the MMS library (mms.lib.core.model.VideoPart), written
 * for this project from its callers; not the library's code.
 */
package mms.lib.core.model;

import android.net.Uri;

/**
 * A video part; players open it through its URI.
 */
public class VideoPart extends MmsPart {

	VideoPart(Uri uri, String contentType) {
		super(uri, contentType);
	}
}
