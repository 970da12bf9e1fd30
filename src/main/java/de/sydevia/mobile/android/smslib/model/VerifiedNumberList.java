/*
 * Keeps an ordered list of VerifiedNumber entries that can be filled from server JSON, searched by
 * number, verified state and default flag, and passed between Android components as a Parcelable.
 * JSON input enters through addServiceNumber, which either walks a numberList array or treats the
 * object as one entry; either way each entry is parsed in addSingle. Lookups ask each element's
 * equals, so what counts as a match, including for the String passed to get, is decided by
 * VerifiedNumber.
 */
package de.sydevia.mobile.android.smslib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.i18n.phonenumbers.NumberParseException;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifiedNumberList extends ArrayList<VerifiedNumber> implements
		Parcelable
{
	private static final long serialVersionUID = -3743862523616593567L;

	public enum JsonNode
	{
		numberList;
	}

	public VerifiedNumberList()
	{
	}

	public VerifiedNumberList(int initialCapacity)
	{
		super(initialCapacity);
	}

	public VerifiedNumberList(Collection<? extends VerifiedNumber> collection)
	{
		super(collection);
	}

	protected VerifiedNumberList(Parcel in)
	{
		// Reads the entries in the order writeToParcel wrote them, using this class's class loader
		// to find the entry type.
		in.readList(this, VerifiedNumberList.class.getClassLoader());
	}

	/**
	 * Add a single number or a list of number.
	 */
	public boolean addServiceNumber(JSONObject json, boolean addPlus)
	{
		// Stays true whenever a numberList array is present, even if none of its items could be
		// added; only the single-object fallback can return false.
		boolean added = true;
		try {
			// getJSONArray throws when the key is missing or is not an array, which sends control
			// to the single-entry fallback; addAllServiceNumbers catches its own errors, so none
			// of them land there.
			JSONArray jsonList = json.getJSONArray(JsonNode.numberList.name());
			addAllServiceNumbers(jsonList, addPlus);
		} catch (JSONException e) {
			// fallback: user is expecting a single json node.
			added = addSingle(json, addPlus);
		}
		return added;
	}

	private boolean addSingle(JSONObject json, boolean addPlus)
	{
		// parse single json node
		boolean added = false;
		try {
			// The number key is required: getString throws when it is absent, and the entry is
			// skipped with a false result.
			String num = json.getString(VerifiedNumber.JsonNode.number.name());
			// Counts as verified only when the state is exactly the text VERIFIED; a missing state
			// falls back to the empty string and so counts as unverified.
			boolean isVerified = VerifiedNumber.JsonValue.VERIFIED.name()
					.equals(
							json.optString(
									VerifiedNumber.JsonNode.numberVerifyState
											.name(), ""));
			boolean isDefault = json.optBoolean(
					VerifiedNumber.JsonNode.defaultNumber.name(), false);
			// With addPlus, a number such as 123 becomes +123, while +123 stays unchanged.
			if (addPlus && !num.startsWith("+")) {
				num = "+" + num;
			}
			// The constructor can throw NumberParseException, in which case nothing is added and
			// the method returns false.
			VerifiedNumber number = new VerifiedNumber(num, isVerified,
					isDefault);
			add(number);
			added = true;
		} catch (NumberParseException e) {
			// ignore invalid phone numbers
		} catch (JSONException e) {
			// ignore invalid json objects
		}
		return added;
	}

	public void addAllServiceNumbers(JSONArray jsonList, boolean addPlus)
	{
		// Grows the backing array once for the whole batch; items that are not JSON objects or
		// fail in addSingle are skipped without stopping the loop.
		ensureCapacity(jsonList.length());
		for (int i = 0; i < jsonList.length(); i++) {
			try {
				JSONObject jsonObject = jsonList.getJSONObject(i);
				addSingle(jsonObject, addPlus);
			} catch (JSONException e) {
				// ignore invalid json objects
			}
		}
	}

	@Override
	public boolean remove(Object object)
	{
		// For a String, removes only the first entry whose equals accepts it and reports whether
		// one was found.
		if (object instanceof String) {
			for (int i = 0; i < size(); i++) {
				if (get(i).equals(object)) {
					remove(i);
					return true;
				}
			}
			return false;
		}
		// VerifiedNumber and Phone arguments fall back to ordinary ArrayList removal; any other
		// type removes nothing.
		if (object instanceof VerifiedNumber || object instanceof Phone
				|| object instanceof String) {
			return super.remove(object);
		}
		return false;
	}

	@Override
	public boolean contains(Object object)
	{
		boolean result = false;
		// Asks each element's equals rather than the argument's, as ArrayList would, so
		// VerifiedNumber's matching rule applies to any argument type.
		for (VerifiedNumber number : this) {
			if (number.equals(object)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public VerifiedNumber get(String e164Number)
	{
		VerifiedNumber result = null;
		// Linear scan returning the first matching entry, or null when none matches.
		for (VerifiedNumber number : this) {
			if (number.equals(e164Number)) {
				result = number;
				break;
			}
		}
		return result;
	}

	public VerifiedNumber getFirstVerifiedDefault()
	{
		VerifiedNumber result = null;
		for (VerifiedNumber number : this) {
			// Needs both flags; a default that is not verified is passed over.
			if (number.isDefault() && number.isVerified()) {
				result = number;
				break;
			}
		}
		return result;
	}

	public VerifiedNumber getFirstVerified()
	{
		VerifiedNumber result = null;
		for (VerifiedNumber number : this) {
			if (number.isVerified()) {
				result = number;
				break;
			}
		}
		return result;
	}

	public VerifiedNumber getFirstVerifiedPreferDefault()
	{
		// Prefers the first verified default, then any verified entry, else null; an empty list
		// yields null.
		VerifiedNumber result = getFirstVerifiedDefault();
		if (result == null) {
			result = getFirstVerified();
		}
		return result;
	}

	public String[] toStringArray()
	{
		final int count = size();
		ArrayList<String> numbers = new ArrayList<String>(count);
		for (int i = 0; i < count; i++) {
			VerifiedNumber number = get(i);
			// Unverified entries are left out, so the array can be shorter than the list;
			// toStringArrayAll keeps every entry in list order.
			if (number.isVerified()) {
				numbers.add(number.getNumberE164());
			}
		}
		return numbers.toArray(new String[numbers.size()]);
	}

	public String[] toStringArrayAll()
	{
		int count = size();
		ArrayList<String> numbers = new ArrayList<String>(count);
		for (int i = 0; i < count; i++) {
			numbers.add(get(i).getNumberE164());
		}
		return numbers.toArray(new String[numbers.size()]);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Writes the entries in list order for the Parcel constructor to read back.
		dest.writeList(this);
	}

	public static final Parcelable.Creator<VerifiedNumberList> CREATOR = new Parcelable.Creator<VerifiedNumberList>() {
		@Override
		public VerifiedNumberList createFromParcel(Parcel in)
		{
			return new VerifiedNumberList(in);
		}

		@Override
		public VerifiedNumberList[] newArray(int size)
		{
			return new VerifiedNumberList[size];
		}
	};

}
