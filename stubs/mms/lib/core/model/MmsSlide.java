/*
 * Stand-in for a slide of an MMS in the MMS library (mms.lib.core.model.MmsSlide), written for
 * this project from its callers; not the library's code.
 */
package mms.lib.core.model;

/**
 * One slide of an MMS: at most one part of each kind.
 */
public class MmsSlide {

	private TextPart text;
	private ImagePart image;
	private AudioPart audio;
	private VideoPart video;

	/**
	 * Adds the part, or returns false when the slide already holds a part of its kind.
	 */
	boolean add(MmsPart part) {
		if (part instanceof TextPart && text == null)
			text = (TextPart) part;
		else if (part instanceof ImagePart && image == null)
			image = (ImagePart) part;
		else if (part instanceof AudioPart && audio == null)
			audio = (AudioPart) part;
		else if (part instanceof VideoPart && video == null)
			video = (VideoPart) part;
		else
			return false;
		return true;
	}

	/**
	 * The number of image, audio and video parts.
	 */
	int getMediaCount() {
		return (image != null ? 1 : 0) + (audio != null ? 1 : 0) + (video != null ? 1 : 0);
	}

	public boolean hasText() {
		return text != null;
	}

	public boolean hasImage() {
		return image != null;
	}

	public boolean hasAudio() {
		return audio != null;
	}

	public boolean hasVideo() {
		return video != null;
	}

	public TextPart getTextPart() {
		return text;
	}

	public ImagePart getImagePart() {
		return image;
	}

	public AudioPart getAudio() {
		return audio;
	}

	public VideoPart getVideo() {
		return video;
	}
}
