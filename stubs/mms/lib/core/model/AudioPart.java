/*
 * Stand-in for the audio part of an MMS in the MMS library (mms.lib.core.model.AudioPart), written
 * for this project from its callers; not the library's code.
 */
package mms.lib.core.model;

import android.net.Uri;

/**
 * An audio part; players open it through its URI.
 */
public class AudioPart extends MmsPart {

	AudioPart(Uri uri, String contentType) {
		super(uri, contentType);
	}
}
