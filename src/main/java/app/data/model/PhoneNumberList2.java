/*
 * A list of PhoneNumber2 objects that can be filled from JSON, sent through a Parcel, and queried
 * for verified or default numbers. parseFromJson accepts either an object holding a "numberList"
 * array, which it passes to addNumbersFromJson, or a single number object. Entries that are
 * malformed or cannot be parsed are skipped without an error. The query methods return the first
 * match in list order, and return null or an empty array when nothing matches.
 */
package app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.contacts.PhoneNumber;

import com.google.i18n.phonenumbers.NumberParseException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PhoneNumberList2 extends ArrayList<PhoneNumber2> implements Parcelable {
    public static final Creator<PhoneNumberList2> CREATOR = new NumberListCreator();

    public PhoneNumberList2() {
    }

    protected PhoneNumberList2(Parcel in) {
        // readList uses this class's class loader to find PhoneNumber2.CREATOR for each element
        // that writeList stored.
        in.readList(this, PhoneNumberList2.class.getClassLoader());
    }

    private boolean addNumberFromJson(JSONObject jsonObject, boolean addPlusPrefix) {
        try {
            // "number" is required, so if it is missing a JSONException makes the method return
            // false. "numberVerifyState" counts as verified only when it is exactly "VERIFIED",
            // and "defaultNumber" defaults to false.
            String number = jsonObject.getString(PhoneNumber2.NumberKey.number.name());
            String verifyStateStr = jsonObject.optString(PhoneNumber2.NumberKey.numberVerifyState.name(), "");
            boolean verifyState = PhoneNumber2.VerifyState.VERIFIED.name().equals(verifyStateStr);
            boolean defaultNumb = jsonObject.optBoolean(PhoneNumber2.NumberKey.defaultNumber.name(), false);
            // For example, "12345" becomes "+12345" when addPlusPrefix is set, while "+12345" is
            // left unchanged.
            if (addPlusPrefix && !number.startsWith("+")) {
                number = "+" + number;
            }
            add(new PhoneNumber2(number, verifyState, defaultNumb));
            return true;
        } catch (NumberParseException | JSONException ignored) {
        }
        return false;
    }

    public PhoneNumber2 getVerifiedNumber() {
        for (PhoneNumber2 n : this) {
            if (n.isVerified()) {
                return n;
            }
        }

        return null;
    }

    public PhoneNumber2 findNumber(String number) {
        for (PhoneNumber2 n : this) {
            // This calls each element's equals with a String, so whether anything matches depends
            // on how the parent class compares a PhoneNumber with a String.
            if (n.equals(number))
                return n;
        }
        return null;
    }

    public void addNumbersFromJson(JSONArray jsonArray, boolean addPlusPrefix) {
        ensureCapacity(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // An entry that is not a JSON object is skipped, and the loop moves on to the next
                // index.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                addNumberFromJson(jsonObject, addPlusPrefix);
            } catch (JSONException ignored) {
            }
        }

    }

    public boolean parseFromJson(JSONObject jsonObject, boolean addPlusPrefix) {
        try {
            String key = ListKey.numberList.name();
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            // In the list case this returns true even if some or all of the entries were skipped.
            addNumbersFromJson(jsonArray, addPlusPrefix);
        } catch (JSONException e) {
            // Not a list; try a single number object
            return addNumberFromJson(jsonObject, addPlusPrefix);
        }
        return true;
    }

    /**
     * A number qualifies only if it is both the default and verified. A default number that is not
     * verified is ignored here.
     */
    public PhoneNumber2 getPrimaryNumber() {
        for (PhoneNumber2 n : this) {
            if (n.isDefaultNumber() && n.isVerified())
                return n;
        }
        return null;
    }

    /**
     * The fallback order is a verified default number, then the first verified number, then null.
     */
    public PhoneNumber2 getPreferredNumber() {
        PhoneNumber2 def = getPrimaryNumber();
        if (def != null)
            return def;

        return getVerifiedNumber();
    }

    @Override
    public boolean contains(Object o) {
        for (PhoneNumber2 n : this) {
            // This overrides ArrayList.contains so the element's equals is called with the
            // argument, which lets a String or a plain PhoneNumber be matched as well.
            if (n.equals(o))
                return true;
        }
        return false;
    }

    public String[] getVerifiedNumberStrings() {
        int size = size();
        ArrayList<String> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            PhoneNumber2 n = get(i);
            if (n.isVerified()) {
                out.add(n.getE164Format());
            }
        }
        return out.toArray(new String[out.size()]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String[] getNumberStrings() {

        int size = size();
        ArrayList<String> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            PhoneNumber2 n = get(i);
            out.add(n.getE164Format());
        }
        return out.toArray(new String[out.size()]);
    }

    @Override
    public boolean remove(Object o) {
        // Arguments of any other type are rejected straight away. Only the first matching element
        // is removed.
        if (o instanceof PhoneNumber2
                || o instanceof PhoneNumber
                || o instanceof String) {
            for (int i = 0; i < size(); i++) {
                if (get(i).equals(o)) {
                    // Because the argument is an int, this calls ArrayList.remove(int) and does
                    // not recurse into this method.
                    remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this);
    }

    public enum ListKey {numberList}

}
