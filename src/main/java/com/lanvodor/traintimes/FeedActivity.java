/*
 * Hosts FeedFragment in content_frame. The tag lookup stops a second copy from being added when
 * the activity is recreated and the fragment manager has already restored the first.
 */
package com.lanvodor.traintimes;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lanvodor.traintimes.actionbar.ActionBarActivity;
import com.lanvodor.traintimes.fragments.FeedFragment;

public class FeedActivity extends ActionBarActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		
		if (fm.findFragmentByTag(FeedFragment.TAG) == null)
		{
			FeedFragment fragment = FeedFragment.getInstance();
			fm.beginTransaction().add(R.id.content_frame, fragment, FeedFragment.TAG).commit();
		}
		
	}
	
	
}
