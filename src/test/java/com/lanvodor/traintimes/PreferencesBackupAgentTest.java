/*
 * Checks that the backup agent's shared-preferences helper copies exactly one preference file, and
 * that this is the file AppData writes to. A value stored through AppData is read back from the
 * file the helper names.
 */
package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import android.app.Application;
import android.app.backup.BackupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.lanvodor.traintimes.data.AppData;

/** Backup of the settings. */
@RunWith(AppTestRunner.class)
public class PreferencesBackupAgentTest {

	@Test
	public void backupTakesTheFileTheSettingsLiveIn() {
		Application app = RuntimeEnvironment.getApplication();
		AppData.setLastStation(app, 49);

		PreferencesBackupAgent agent = Robolectric.setupBackupAgent(PreferencesBackupAgent.class);
		// Robolectric runs no native backup, so read which preference files the agent's helper copies
		Map<String, BackupHelper> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
		String[] files = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
		assertEquals(1, files.length);
		assertEquals(49, app.getSharedPreferences(files[0], 0).getInt("lastStation", 0));
	}
}
