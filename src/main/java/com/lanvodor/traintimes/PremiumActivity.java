/*
 * Hosts PremiumFragment, reusing the instance the fragment manager restored after recreation or
 * adding a new one under its tag. Activity results delivered to this activity are forwarded to
 * that fragment, so premiumFragment must be set in onCreate before any result arrives.
 */
package com.lanvodor.traintimes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lanvodor.traintimes.actionbar.ActionBarActivity;
import com.lanvodor.traintimes.fragments.PremiumFragment;

public class PremiumActivity extends ActionBarActivity
{
	PremiumFragment premiumFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		premiumFragment = (PremiumFragment) fm.findFragmentByTag(PremiumFragment.TAG);
		
		if (premiumFragment == null)
		{
			premiumFragment = PremiumFragment.getInstance();
			fm.beginTransaction().add(R.id.content_frame, premiumFragment, PremiumFragment.TAG).commit();
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		premiumFragment.onActivityResult(requestCode, responseCode, intent);
	}

	
}
