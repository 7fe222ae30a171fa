/*
 * Hosts NetworkMapFragment in content_frame, adding it only when no fragment with its tag exists,
 * since after recreation the fragment manager has already restored the earlier instance.
 */
package com.lanvodor.traintimes;

import android.os.Bundle;

import com.lanvodor.traintimes.actionbar.ActionBarActivity;
import com.lanvodor.traintimes.fragments.NetworkMapFragment;

public class NetworkMapActivity extends ActionBarActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		NetworkMapFragment fragment = (NetworkMapFragment) getSupportFragmentManager().findFragmentByTag(NetworkMapFragment.TAG);
		
		if (fragment == null)
		{
			fragment = NetworkMapFragment.createInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, NetworkMapFragment.TAG).commit();
		}
	}
	
}
