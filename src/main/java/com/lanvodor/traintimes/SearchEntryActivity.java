/*
 * Hosts the search form in a SearchFragment, seeded with origin and destination station IDs taken
 * from intent extras. The static getIntent overloads build those extras, and onCreate reads them
 * back. The activity keeps a reference to the fragment so that the clear-history menu item and the
 * back key can be forwarded to it.
 */
package com.lanvodor.traintimes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lanvodor.traintimes.actionbar.ActionBarActivity;
import com.lanvodor.traintimes.fragments.SearchFragment;

public class SearchEntryActivity extends ActionBarActivity {
	SearchFragment fragment;
	
	public static Intent getIntent(Context context, int originID)
	{
		// Without a destination, 0 is sent, which is also the default onCreate reads when an extra
		// is missing.
		return getIntent(context, originID, 0);
	}
	
	public static Intent getIntent(Context context, int originID, int destinationID)
	{
		Intent intent = new Intent(context, SearchEntryActivity.class);
    	intent.putExtra("origin", originID);
    	intent.putExtra("destination", destinationID);
    	
    	return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		
		// The fragment is created from the extras only on first creation. After recreation the
		// restored one is found by tag, so the field still points at the live fragment that the
		// menu and back-key handlers call.
		if(fm.findFragmentByTag(SearchFragment.TAG) == null)
		{
			fragment = SearchFragment.getInstance(getIntent().getIntExtra("origin", 0), getIntent().getIntExtra("destination", 0));
			fm.beginTransaction().add(R.id.content_frame, fragment, SearchFragment.TAG).commit();
		}
		else{
			fragment = (SearchFragment)fm.findFragmentByTag(SearchFragment.TAG);
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return applyMenuChoice(item) || super.onOptionsItemSelected(item);
    }

    private boolean applyMenuChoice(MenuItem item){
		boolean result = false;
		switch (item.getItemId()){
			// Clearing history is delegated to the fragment that owns the search form.
			case R.id.menu_clear_history:
				fragment.ClearHistory();
				result = true;
				break;
		}
		return result;
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is offered to the fragment only when the menu is not showing. If
		// HandleBackKey returns true the press is consumed and the activity stays open; otherwise
		// normal back handling runs.
		if(!isMenuShowing() && keyCode == KeyEvent.KEYCODE_BACK)
			if(fragment.HandleBackKey())
				return true;
		
		return super.onKeyDown(keyCode, event);
	}
}
