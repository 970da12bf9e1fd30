package app.messaging.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * String lists and sets kept in one preference, the default-preference shortcuts, and the
 * encrypted store that holds the credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsUtilTest
{
	private Context context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void listsAndSetsRoundTrip()
	{
		SharedPreferences prefs = PrefsUtil.namedPrefs(context, "lists");
		assertNull(PrefsUtil.getStringList(prefs, "numbers"));
		SharedPreferences.Editor editor = prefs.edit();
		PrefsUtil.putStringList(editor, "numbers", Arrays.asList("+49170", "a,b", "+49160"));
		PrefsUtil.putStringSet(editor, "set", new HashSet<String>(Arrays.asList("x", "y")));
		editor.commit();
		assertEquals(Arrays.asList("+49170", "a,b", "+49160"), PrefsUtil.getStringList(prefs, "numbers"));
		assertEquals(new HashSet<String>(Arrays.asList("x", "y")), PrefsUtil.getStringSet(prefs, "set"));
	}

	@Test
	public void shortcutsWriteTheDefaultPreferences()
	{
		PrefsUtil.putBoolean(context, "freeMessageAGBAccepted", true);
		assertTrue(PrefsUtil.defaultPrefs(context).getBoolean("freeMessageAGBAccepted", false));
		PrefsUtil.removeKey(context, "freeMessageAGBAccepted");
		assertFalse(PrefsUtil.defaultPrefs(context).contains("freeMessageAGBAccepted"));
		assertEquals(PrefsUtil.namedPrefs(context, "update"), PrefsUtil.getPreferences(context, "update"));
	}

	@Test
	public void secureStoreKeepsNothingInPlainText()
	{
		PrefsUtil.securePrefs(context).edit().putStringValue("user", "alice@example.org").putBooleanValue("flag", true).commit();
		EncryptedPreferences reopened = PrefsUtil.securePrefs(context);
		assertEquals("alice@example.org", reopened.getString("user", null));
		assertTrue(reopened.getBoolean("flag", false));
		for (Map.Entry<String, ?> entry : PrefsUtil.namedPrefs(context, "secure").getAll().entrySet())
		{
			assertFalse(entry.getKey().contains("user"));
			assertFalse(String.valueOf(entry.getValue()).contains("alice"));
		}
	}

	@Test
	public void secureStoreListsItsStringSetsWithTheOtherValues()
	{
		PrefsUtil.securePrefs(context).edit().putStringValue("user", "alice@example.org").putStringSet("numbers", Set.of("+491701", "+491702")).commit();
		Map<String, ?> all = PrefsUtil.securePrefs(context).getAll();
		assertEquals("alice@example.org", all.get("user"));
		assertEquals(Set.of("+491701", "+491702"), all.get("numbers"));
	}

	@Test
	public void credentialsMoveFromPlainIntoSecureStore()
	{
		PrefsUtil.defaultPrefs(context).edit().putString("gmxUsername", "alice").putString("gmxPwd", "secret").commit();
		CredentialLocker.loadCredentials(context);
		assertEquals("alice", CredentialLocker.getUsername());
		assertEquals("secret", CredentialLocker.getPassword());
		assertFalse(PrefsUtil.defaultPrefs(context).contains("gmxUsername"));
		assertFalse(PrefsUtil.defaultPrefs(context).contains("gmxPwd"));
		assertEquals("secret", PrefsUtil.securePrefs(context).getString("gmxPwd", null));
		CredentialLocker.storeCredentials(context, "bob smith", "pw");
		CredentialLocker.loadCredentials(context);
		assertEquals("bobsmith", CredentialLocker.getUsername());
	}
}
