/*
 * Stand-in for the text part of an MMS in the MMS library (mms.lib.core.model), written for this
 * project from its callers; not the library's code.
 */
package mms.lib.core.model;

import android.net.Uri;

/**
 * A text part; the store keeps its text in the part row.
 */
public class TextPart extends MmsPart {

	private final String text;

	TextPart(Uri uri, String contentType, String text) {
		super(uri, contentType);
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
