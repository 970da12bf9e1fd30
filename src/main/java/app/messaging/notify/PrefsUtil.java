package app.messaging.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Access to the app's preferences: the default and named files, string lists kept as one JSON
 * array string, and the encrypted store for credentials.
 */
public final class PrefsUtil
{
	private static final String SECURE_PREFS = "secure";
	/**
	 * PBEWithMD5AndDES takes a salt of exactly eight bytes.
	 */
	private static final byte[] SECURE_SALT = "SmsPrefs".getBytes();

	private static final EncryptedPreferences.Codec BASE64 = new EncryptedPreferences.Codec()
	{
		@Override
		public byte[] encode(byte[] plain)
		{
			return Base64.encode(plain, Base64.NO_WRAP);
		}

		@Override
		public byte[] decode(byte[] encoded)
		{
			return Base64.decode(encoded, Base64.NO_WRAP);
		}
	};

	private PrefsUtil()
	{
	}

	/**
	 * The app's settings file, "preferences": the screens also open it by that name.
	 */
	public static SharedPreferences defaultPrefs(Context context)
	{
		return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	public static SharedPreferences namedPrefs(Context context, String name)
	{
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPreferences(Context context, String name)
	{
		return namedPrefs(context, name);
	}

	public static void putBoolean(Context context, String key, boolean value)
	{
		defaultPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static void removeKey(Context context, String key)
	{
		defaultPrefs(context).edit().remove(key).commit();
	}

	/**
	 * The list in its stored order, or null when the key is absent or holds no list.
	 */
	public static List<String> getStringList(SharedPreferences prefs, String key)
	{
		String stored = prefs.getString(key, null);
		if (stored == null)
		{
			return null;
		}
		try
		{
			JSONArray array = new JSONArray(stored);
			List<String> list = new ArrayList<String>(array.length());
			for (int i = 0; i < array.length(); i++)
			{
				list.add(array.getString(i));
			}
			return list;
		} catch (JSONException e)
		{
			AppLogger.logInfoWithError("PrefsUtil", e);
			return null;
		}
	}

	/**
	 * Stages the list on the editor; the caller commits.
	 */
	public static void putStringList(SharedPreferences.Editor editor, String key, Collection<String> values)
	{
		editor.putString(key, new JSONArray(values).toString());
	}

	public static Set<String> getStringSet(SharedPreferences prefs, String key)
	{
		List<String> list = getStringList(prefs, key);
		return list == null ? null : new HashSet<String>(list);
	}

	public static void putStringSet(SharedPreferences.Editor editor, String key, Set<String> values)
	{
		putStringList(editor, key, values);
	}

	/**
	 * The encrypted store, keyed to this device and app, or null when the device lacks the cipher.
	 */
	public static EncryptedPreferences securePrefs(Context context)
	{
		String secret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
			+ context.getPackageName();
		try
		{
			return new EncryptedPreferences(context, namedPrefs(context, SECURE_PREFS),
				new PBEKeySpec(secret.toCharArray(), SECURE_SALT, 20), "PBEWithMD5AndDES", BASE64);
		} catch (GeneralSecurityException e)
		{
			AppLogger.logInfoWithError("PrefsUtil", e);
			return null;
		}
	}
}
