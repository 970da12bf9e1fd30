/*
 * Stand-in for the MMS library's message model (mms.lib.core.model.MmsMessage), written for this
 * project from its callers; not the library's code.
 */
package mms.lib.core.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import mms.android.app.util.MessageManager;
import mms.core.text.encoding.EncodedStrings;
import mms.lib.core.util.AsyncLoader;
import mms.lib.core.util.ResultCallback;
import mms.pdu.common.util.exception.MmsException;

/**
 * An MMS read from a row of the message store (content://mms or a conversation of
 * content://mms-sms). The row gives id, message type, download state and subject; the parts are
 * loaded later from content://mms/part.
 */
public class MmsMessage {

	/**
	 * Told on the main thread when the parts of a message have been loaded.
	 */
	public interface Callback {
		void onLoaded(MmsMessage item);
	}

	/**
	 * Message type of a notification that an MMS waits for download.
	 */
	private static final int NOTIFICATION_IND = 130;

	private static final Uri MMS_URI = Uri.parse("content://mms");
	private static final Uri PART_URI = Uri.parse("content://mms/part");

	private final long id;
	private final ContentResolver resolver;
	private final int downloadState;
	private CharSequence formattedText;

	/** content://mms/# */
	public final Uri uri;
	/** The MMS message type ("m_type"), e.g. 130 for a notification. */
	public final int status;
	public final String subject;
	/** Matches to show in bold, or null. */
	public final Pattern pattern;
	/** The text of all text parts, once loaded. */
	public String body;
	/** The type of the first text part, once loaded. */
	public String contentType;
	/** The text to copy: the body once loaded, else the subject. */
	public String text;
	/**
	 * What the parts hold, once loaded: 0 no media, 1 one image, 2 one video, 3 one audio, 4 more
	 * media or slides.
	 */
	public int type;
	/** The slides, or null until loadSlides has finished. */
	public List<MmsSlide> loadedSlides;

	/**
	 * @param transportType "mms" (a conversation row's transport_type)
	 * @throws MmsException for a row of another transport type
	 */
	public MmsMessage(Context context, String transportType, Cursor cursor, Pattern highlight) throws MmsException {
		if (!"mms".equals(transportType))
			throw new MmsException("not an MMS: " + transportType);
		this.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		this.uri = ContentUris.withAppendedId(MMS_URI, id);
		this.resolver = context.getContentResolver();
		this.status = getInt(cursor, "m_type");
		this.downloadState = getInt(cursor, "st");
		this.subject = EncodedStrings.fromCursor(cursor, cursor.getColumnIndex("sub"), cursor.getColumnIndex("sub_cs"));
		this.pattern = highlight;
		this.text = subject;
	}

	private static int getInt(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getInt(index);
	}

	public long getId() {
		return id;
	}

	/**
	 * The download state: the one kept for a requested download, else the row's.
	 */
	public int getMessageType() {
		Integer requested = MessageManager.getInstance().getState(uri);
		return requested != null ? requested : downloadState;
	}

	/**
	 * A notification has no parts yet; every other MMS keeps its content in parts.
	 */
	public boolean isMultipart() {
		return status != NOTIFICATION_IND;
	}

	public boolean hasText() {
		return !TextUtils.isEmpty(body);
	}

	/**
	 * The formatted text a list has cached on this message, or null.
	 */
	public CharSequence getText() {
		return formattedText;
	}

	public void setText(CharSequence text) {
		this.formattedText = text;
	}

	public List<MmsSlide> getSlides() {
		return loadedSlides;
	}

	public ImagePart getImage() {
		for (MmsSlide slide : slides())
			if (slide.hasImage())
				return slide.getImagePart();
		return null;
	}

	public VideoPart getVideo() {
		for (MmsSlide slide : slides())
			if (slide.hasVideo())
				return slide.getVideo();
		return null;
	}

	public AudioPart getAudio() {
		for (MmsSlide slide : slides())
			if (slide.hasAudio())
				return slide.getAudio();
		return null;
	}

	private List<MmsSlide> slides() {
		return loadedSlides != null ? loadedSlides : Collections.<MmsSlide>emptyList();
	}

	/**
	 * Loads the parts in the background, then fills the slides, body and type and tells the
	 * callback. A part of a kind the current slide already holds starts the next slide; SMIL
	 * parts and parts of other types are left out. A failed load leaves the message without
	 * slides.
	 */
	public void loadSlides(final Callback callback) {
		AsyncLoader.load(new Callable<List<MmsSlide>>() {
			@Override
			public List<MmsSlide> call() {
				return queryParts();
			}
		}, new ResultCallback<List<MmsSlide>>() {
			@Override
			public void onResult(List<MmsSlide> result, Throwable error) {
				setSlides(result != null ? result : new ArrayList<MmsSlide>());
				if (callback != null)
					callback.onLoaded(MmsMessage.this);
			}
		});
	}

	List<MmsSlide> queryParts() {
		List<MmsSlide> slides = new ArrayList<MmsSlide>();
		Cursor cursor = resolver.query(PART_URI, new String[] { "_id", "ct", "text" }, "mid=?",
				new String[] { Long.toString(id) }, "_id");
		if (cursor == null)
			return slides;
		try {
			MmsSlide slide = null;
			while (cursor.moveToNext()) {
				Uri partUri = ContentUris.withAppendedId(PART_URI, cursor.getLong(0));
				String ct = cursor.getString(1);
				MmsPart part;
				if (ct == null)
					continue;
				else if (ct.startsWith("text/"))
					part = new TextPart(partUri, ct, cursor.getString(2));
				else if (ct.startsWith("image/"))
					part = new ImagePart(partUri, ct, resolver);
				else if (ct.startsWith("video/"))
					part = new VideoPart(partUri, ct);
				else if (ct.startsWith("audio/"))
					part = new AudioPart(partUri, ct);
				else
					continue;
				if (slide == null || !slide.add(part)) {
					slide = new MmsSlide();
					slide.add(part);
					slides.add(slide);
				}
			}
		} finally {
			cursor.close();
		}
		return slides;
	}

	void setSlides(List<MmsSlide> slides) {
		StringBuilder texts = new StringBuilder();
		contentType = null;
		for (MmsSlide slide : slides) {
			TextPart part = slide.getTextPart();
			if (part == null || TextUtils.isEmpty(part.getText()))
				continue;
			if (texts.length() > 0)
				texts.append('\n');
			texts.append(part.getText());
			if (contentType == null)
				contentType = part.contentType;
		}
		body = texts.length() > 0 ? texts.toString() : null;
		text = body != null ? body : subject;

		if (slides.size() > 1 || (slides.size() == 1 && slides.get(0).getMediaCount() > 1))
			type = 4;
		else if (slides.size() == 1 && slides.get(0).hasImage())
			type = 1;
		else if (slides.size() == 1 && slides.get(0).hasVideo())
			type = 2;
		else if (slides.size() == 1 && slides.get(0).hasAudio())
			type = 3;
		else
			type = 0;
		loadedSlides = slides;
	}
}
