/*
 * Parses the R.java that aapt generated under target. For each nested class except styleable, it
 * compares every hex int id with the same field of the R class compiled into the app, read by
 * reflection.
 */
package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every id aapt gives the shipped resources is the one the app's R.java uses. */
public class ResourceIdsTest {

	@Test
	public void aaptIdsMatchRJava() throws Exception {
		Path generated = Paths.get("target/aapt-gen/com/lanvodor/traintimes/R.java");
		String source = new String(Files.readAllBytes(generated), "UTF-8");
		// Each class body runs non-greedily up to a newline, four spaces and a closing brace, the
		// indent at which nested classes close.
		Matcher type = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(source);
		int checked = 0;
		while (type.find()) {
			if (type.group(1).equals("styleable")) {
				continue;
			}
			Class<?> rClass = Class.forName("com.lanvodor.traintimes.R$" + type.group(1));
			Matcher field = Pattern.compile("public static final int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
			while (field.find()) {
				int expected = rClass.getField(field.group(1)).getInt(null);
				assertEquals(type.group(1) + "." + field.group(1), expected, Integer.decode(field.group(2)).intValue());
				checked++;
			}
		}
		// Guards against the patterns matching nothing, which would otherwise let the test pass
		// without a single check.
		assertTrue(checked > 0);
	}
}
