package app.resources2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each number that the code holds in a constant class under the name of a resource of that
 * type in the packaged table must resolve to that resource; public.xml pins nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedIdsTest
{
	private static final Object[][] CLASSES = {
		{ StringResources.class, "string" },
		{ ViewIds.class, "id" },
		{ LayoutIds.class, "layout" },
		{ MenuIds.class, "menu" },
		{ StringIds.class, "plurals" },
		{ ResourceIds.class, "array" },
	};

	@Test
	public void constantNumbersResolveToTheirNames() throws Exception
	{
		String xml = new String(Files.readAllBytes(new File("src/main/res/values/public.xml").toPath()), "UTF-8");
		Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x([0-9a-f]+)\"").matcher(xml);
		Set<String> pinned = new HashSet<>();
		while (m.find())
		{
			pinned.add(m.group(1) + "/" + m.group(2));
		}
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Set<String> checked = new HashSet<>();
		for (Object[] entry : CLASSES)
		{
			String type = (String) entry[1];
			for (Field field : ((Class<?>) entry[0]).getDeclaredFields())
			{
				String key = type + "/" + field.getName();
				if (field.getType() != int.class
						|| res.getIdentifier(field.getName(), type, "de.alritor.mobile.android.sms") == 0)
				{
					continue;
				}
				int value = field.getInt(null);
				assertEquals(field + " = 0x" + Integer.toHexString(value),
						"de.alritor.mobile.android.sms:" + key, res.getResourceName(value));
				checked.add(key);
			}
		}
		pinned.removeAll(checked);
		assertTrue("pinned without a constant: " + pinned, pinned.isEmpty());
	}
}
