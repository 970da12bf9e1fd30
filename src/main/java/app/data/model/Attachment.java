package app.data.model;

import android.provider.BaseColumns;
import android.util.Base64;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attachment of a MMS
 */
public class Attachment implements BaseColumns, Serializable {

    /**
     * The mimeType of the content.
     */
    public MimeType mimeType;

    /**
     * The binary content.
     */
    public byte[] content;

    /**
     * The file name.
     */
    public String fileName;

    public enum MimeType {
        TEXT_PLAIN("text/plain"),
    	/** JPEG image. */
    	IMAGE_JPEG("image/jpeg"),
    	/** PNG image. */
    	IMAGE_PNG("image/png"),
    	/** MP3 audio. */
    	AUDIO_MP3("audio/mp3"),
    	/** 3GPP audio. */
    	AUDIO_3GPP("audio/3gpp"),
    	/** 3GPP2 audio. */
     	AUDIO_3GPP2("audio/3gpp2"),
        /** MP4 video. */
        VIDEO_MP4("video/mp4"),
        /** 3GPP video. */
        VIDEO_3GPP("video/3gpp"),
        /** 3GPP2 video. */
        VIDEO_3GPP2("video/3gpp2"),
        ;

    	MimeType(String value) {
    		this.value = value;
    	}

    	public static MimeType fromMimeString(String mimeStr) {
    		for (MimeType type : values()) {
    			// Matches the MIME string case-insensitively, not the enum name: "IMAGE/JPEG"
    			// gives IMAGE_JPEG, but "IMAGE_JPEG" gives no match.
    			if (type.toString().equalsIgnoreCase(mimeStr))
    				return type;
    		}

    		// Unlisted or null strings, such as "image/gif", give null.
    		return null;
    	}

    	@Override
    	public String toString() {
    		return this.value;
    	}

    	private String value;
    }

    /**
     * The JSON keys of an attachment.
     */
    public enum AttachmentJsonKey {
        attachment,
        contentType,
        fileName,
        base64data
    }

    /**
     * Creates an empty attachment.
     */
    public Attachment() {
    }

    /**
     * Creates an attachment from a JSONObject.
     * 
     * @param json
     * @throws IOException
     */
    public Attachment(JSONObject json) throws IOException {
        // optString gives "" for a missing key, so fileName is never null here.
        this.fileName = json.optString(AttachmentJsonKey.fileName.name());

        // An unknown contentType leaves mimeType null.
        this.setBase64Content(json.optString(AttachmentJsonKey.base64data.name()),
        		MimeType.fromMimeString(json.optString(AttachmentJsonKey.contentType.name())));
    }

    /**
     * Converts the binary to a String of the Base64-encoded byte[].
     * 
     * @return the base64 string.
     */
    public String getBase64Content() {
    	try {
    		// A NullPointerException from encoding yields "" instead of propagating.
    		return Base64.encodeToString(this.content, Base64.NO_WRAP);
    	}
    	catch(NullPointerException e) {
	        return "";
    	}
    }

    /**
     * Sets the content from Base64 String.
     * 
     * @param contentBase64
     *            the binary content in Base64-encoding
     * @param contentType
     *            the type of the content
     * @throws IOException
     */
    public void setBase64Content(String contentBase64, MimeType contentType) throws IOException {
        // Assigned before decoding, so mimeType stays set even if decode throws IOException.
        this.mimeType = contentType;

        this.content = Base64.decode(contentBase64, Base64.DEFAULT);
    }


    public JSONObject toJson() throws JSONException {
        JSONObject tmp = new JSONObject();
        tmp.put(AttachmentJsonKey.fileName.name(), this.fileName);
        // A null mimeType leaves the contentType key out.
        tmp.put(AttachmentJsonKey.contentType.name(), this.mimeType == null ? null : this.mimeType.toString());
        tmp.put(AttachmentJsonKey.base64data.name(), this.getBase64Content());
        return tmp;
    }

    @Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Needs an exact class match, so subclasses are never equal to an Attachment.
		if (Attachment.class != obj.getClass()) {
			return false;
		}
		Attachment other = (Attachment) obj;
		// Content is compared byte by byte; two null arrays count as equal.
		if (!Arrays.equals(this.content, other.content)) {
			return false;
		}
		if (this.fileName == null) {
			if (other.fileName != null) {
				return false;
			}
		} else if (!this.fileName.equals(other.fileName)) {
			return false;
		}
		return this.mimeType == other.mimeType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode agrees with Arrays.equals; null content hashes to 0.
		result = prime * result + Arrays.hashCode(this.content);
		result = prime * result + ((this.fileName == null) ? 0 : this.fileName.hashCode());
		result = prime * result + ((this.mimeType == null) ? 0 : this.mimeType.hashCode());
		return result;
	}

}
