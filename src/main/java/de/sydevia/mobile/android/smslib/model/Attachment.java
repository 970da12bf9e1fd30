package de.sydevia.mobile.android.smslib.model;

import android.provider.BaseColumns;

import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds attachment files. Can be encapsulated in a {@link Message}. 
 *
 */
public class Attachment implements BaseColumns {
	
	/** Field name according to table. */
	public static final String KEY_FILENAME = "filename";
	/** Field name according to table. */
	public static final String KEY_DATA = "_data";
	/** Field name according to table. */
	public static final String KEY_FREEMESSAGE_ID = "freemessage_id";
	/** Field name according to table. */
	public static final String KEY_MMS_ID = "mms_id";
    /** Field name according to table." */
    public static final String KEY_MIMETYPE = "mime_type";
	
	/** The allowed types of this extension. */
	public enum Filetype {
		/**
		 * toString returns these MIME strings, and fromString matches them case-insensitively, so
		 * they are the values of the JSON contentType field.
		 */
		TEXT_PLAIN("text/plain"),
		IMAGE_JPEG("image/jpeg"),
		IMAGE_PNG("image/png"),
		AUDIO_MP3("audio/mp3"),
		AUDIO_3GPP("audio/3gpp"),
		AUDIO_3GPP2("audio/3gpp2"),
		VIDEO_MP4("video/mp4"),
		VIDEO_3GPP("video/3gpp"),
		VIDEO_3GPP2("video/3gpp2");
		
		private String mimeType;
		
		private Filetype(String mimeType) {
			this.mimeType = mimeType;
		}
		
		/** @return If the given type is one of the allowed types. */
		public boolean isAllowed(Filetype type) {
			boolean found=false;
			for(Filetype f : Filetype.values()) {
				if(type.equals(f)) {
					found=true;
					break;
				}
			}
			return found;
		}
		
		/** @return If the string is a compatible type or not. */
		public boolean isAllowed(String mime) {
			// The result does not depend on the receiver: any constant works, and only the
			// argument is checked.
			return fromString(mime) != null;
		}
		
		public String toString() {
			return mimeType;
		}
		
		/**
		 * @return A {@link Filetype} from the given String. Case-insensitive. <code>null</code> if the String is not a valid type.
		 * */
		public static Filetype fromString(String mimeType) {
			// Returns null for a null or unknown string. For example, "IMAGE/PNG" gives IMAGE_PNG
			// and "image/gif" gives null.
			for(Filetype f : Filetype.values()) {
				if(f.toString().equalsIgnoreCase(mimeType))
					return f;
			}
			return null;
		}
	};
	
	/** Tree naming for attachments. */
	public enum Node {
		attachment,
		contentType,
		fileName,
		base64data
	}
	
	public Filetype filetype;
	
	/** The binary data of this attachment. */
	public byte[] data;
	
	/** The file's name. */
	public String filename;
	
    public Attachment() {}
    
    public Attachment(byte[] data, Filetype filetype, String fileName){
    	this.data = data;
    	this.filetype = filetype;
    	this.filename = fileName;
    }
    
    /**
     * Parses the JSONObject and stores base64 string into {@link #data}.
     * @throws IOException If the Base64-string could not be converted into a binary array of bytes.
     * @see {@link #fromBase64(String, Filetype)}. 
     * */
    public Attachment(JSONObject attachment) throws IOException {
    	
    	// optString yields "" for missing keys, so a missing fileName becomes "", and an unknown
    	// or missing contentType leaves filetype null.
    	this.filename = attachment.optString(Node.fileName.name());

    	String base64 = attachment.optString(Node.base64data.name());
    	String contentType = attachment.optString(Node.contentType.name());
    	Filetype filetype = Filetype.fromString(contentType);
    	
    	this.fromBase64(base64, filetype);
    }
    
    /**
     * Creates this Wrapper with base64-encoded string.
     * @param base64String The binary data, that was encoded to base64 format.
     * @param filetype The filetype MUST be {@link Filetype#isAllowed(Filetype)} by the backend!
     * @throws IOException If the Base64-string could not be converted into a binary array of bytes.
     */
    public Attachment(String base64String, Filetype filetype) throws IOException {
    	this();
    	this.fromBase64(base64String, filetype);
    }
    
    /**
     * <p>Decodes a Base64-String into binary data and stores it in this class' {@link #data} field.
     * Use {@link Attachment#Attachment(String, Filetype)} instead.</p>
     * */
    public void fromBase64(String base64String, Filetype filetype) throws IOException {
		// filetype is assigned before decoding. If decoding throws, the new filetype is kept while
		// data keeps its previous value.
		this.filetype = filetype;
		this.data = Base64.decode(base64String, Base64.DEFAULT);
    }
    
    /**
     * Base64-encodes the contents of {@link #data} into a string for JSON parsing.
     * Returns empty string on <code>null</code> value.
     * */
    public String toBase64() {
    	// A null data array yields "" instead of an exception.
    	String base64Data = "";
    	try {
    		base64Data = Base64.encodeToString(this.data, Base64.NO_WRAP);
    	} catch(NullPointerException e) {
    		;
    	}
    	return base64Data;
    }
    
    /**
     * @return <pre>
     * {
     *   fileName: fileName
     *   contentType: contentType
     *   base64data: base64String
     * }	 
     * </pre>
     *  
     * @throws JSONException If an addign to the JSON fails.
     * */
    public JSONObject toJson() throws JSONException {
    	JSONObject jsonMsg = new JSONObject();
		jsonMsg.put(Node.fileName.name(), this.filename);
		// A null filetype leaves contentType out, which parses back to a null filetype.
		jsonMsg.put(Node.contentType.name(), this.filetype == null ? null : this.filetype.toString());
		jsonMsg.put(Node.base64data.name(), this.toBase64());
		return jsonMsg;
    }
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the array contents, not its identity, to match Arrays.equals in equals.
		result = prime * result + Arrays.hashCode(this.data);
		result = prime * result + ((this.filename == null) ? 0 : this.filename.hashCode());
		result = prime * result + ((this.filetype != null) ? this.filetype.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Attachment other = (Attachment) obj;
		if (!Arrays.equals(this.data, other.data)) {
			return false;
		}
		if (this.filename == null) {
			if (other.filename != null) {
				return false;
			}
		} else if (!this.filename.equals(other.filename)) {
			return false;
		}
		if (this.filetype != other.filetype) {
			return false;
		}
		return true;
	}

}
