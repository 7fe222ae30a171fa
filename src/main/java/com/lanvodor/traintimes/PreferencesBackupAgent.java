/*
 * Lets the Android backup service save and restore the app's default shared preferences. onCreate
 * registers one SharedPreferencesBackupHelper for that file, and the helper base class does all
 * the reading and writing.
 */
package com.lanvodor.traintimes;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public class PreferencesBackupAgent extends BackupAgentHelper {

	// Name of the shared preferences file to back up
	static final String PREFS = "com.lanvodor.traintimes_preferences";

	// A key to uniquely identify the set of backup data
	static final String PREFS_BACKUP_KEY = "prefs";

	// Allocate a helper and add it to the backup agent
	public void onCreate()
	{
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS);
		addHelper(PREFS_BACKUP_KEY, helper);
	}

}
