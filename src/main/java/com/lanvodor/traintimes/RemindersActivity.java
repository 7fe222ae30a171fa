/*
 * Hosts the reminders screen, which shows a RemindersFragment in the content frame and offers a
 * preferences menu entry.
 */
package com.lanvodor.traintimes;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lanvodor.traintimes.actionbar.ActionBarActivity;
import com.lanvodor.traintimes.fragments.RemindersFragment;

public class RemindersActivity extends ActionBarActivity {
	RemindersFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a configuration change the fragment manager has already restored the fragment
		// under its tag, so it is looked up first.
		fragment = (RemindersFragment)getSupportFragmentManager().findFragmentByTag(RemindersFragment.TAG);
		if(fragment == null)
		{
			// A new fragment is added only when none is found, which keeps a recreated activity
			// from stacking a second copy.
			fragment = RemindersFragment.createInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, 
					RemindersFragment.TAG).commit();
		}  		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.reminders_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     // Items that applyMenuChoice does not handle fall through to the base class.
	     return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	 }
	
	 private boolean applyMenuChoice(MenuItem item){
			boolean result = false;
			switch (item.getItemId()){
				// The preferences entry opens EditPreferences and reports the item as consumed.
				case R.id.menu_preferences:
					Intent intent = new Intent(this, EditPreferences.class);
					startActivity(intent);
					result = true;
					break;
			}
			return result;
		}
}
