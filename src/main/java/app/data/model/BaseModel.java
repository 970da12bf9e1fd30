/*
 * Abstract Parcelable base for models that carry a name, a description, a tag list and a
 * timestamp; subclasses supply toJson and may extend the parcel format. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them (timestamp, description, name,
 * tags), so both must change together. equals and hashCode cover all four fields and need an exact
 * class match.
 */
package app.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel implements Parcelable {

	private String name;

	private String description;

	private ArrayList<String> tags;

	private long timestamp;

	public BaseModel() {
		// Starts with an empty list so addTag and setTags can be called at once.
		this.tags = new ArrayList<>(1);
	}

	protected BaseModel(Parcel source) {
		// Read order must mirror writeToParcel; any mismatch shifts every later field.
		this.timestamp = source.readLong();
		this.description = source.readString();
		this.name = source.readString();
		this.tags = source.createStringArrayList();
	}

	public String getName() {
		return name;
	}

	public void setTimestamp(long ts) {
		this.timestamp = ts;
	}

	public void addTag(String tag) {
		this.tags.add(tag);
	}

	public void setTags(String[] tags) {
		// Replaces the whole list; a null array leaves it empty.
		this.tags.clear();
		if (tags != null) {
			this.tags.ensureCapacity(tags.length);
			for (String tag : tags)
				this.tags.add(tag);
		}
	}

	public String joinTags() {
		// Tags ["a","b"] join to "a,b"; an empty list gives "".
		return TextUtils.join(",", tags);
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getTags() {
		// Read-only view of the live list; changes go only through addTag or setTags and show
		// through this view.
		return Collections.unmodifiableList(tags);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so instances of two different subclasses never compare equal.
		if (getClass() != obj.getClass())
			return false;
		BaseModel other = (BaseModel) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (tags == null) {
			if (other.tags != null)
				return false;
		} else if (!tags.equals(other.tags))
			return false;
		if (timestamp != other.timestamp)
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		return true;
	}

	public abstract JSONObject toJson() throws JSONException;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		// Folds the 64-bit timestamp into an int by XOR-ing its high and low halves.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(timestamp);
		dest.writeString(description);
		dest.writeString(name);
		dest.writeStringList(tags);
	}

}
