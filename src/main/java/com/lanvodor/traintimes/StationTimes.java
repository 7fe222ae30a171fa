/*
 * Hosts the train times screen. On creation it opens and closes the train database, attaches a
 * train times fragment and, when an update is required, starts a data processing service and
 * overlays a loading fragment on the same frame. loadingComplete later removes that overlay and
 * tells the times fragment to finish restoring. Back and search keys go to the times fragment
 * first.
 */
package com.lanvodor.traintimes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.lanvodor.traintimes.actionbar.ActionBarActivity;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.fragments.LoadingFragment;
import com.lanvodor.traintimes.fragments.MenuFragment;
import com.lanvodor.traintimes.fragments.TrainTimesFragment;

public class StationTimes extends ActionBarActivity {

	boolean loadingScreen = false;
	private String TRAINS_TAG = "TrainTimesFragment";
	private String LOADING_TAG = "LoadingFragment";

	TrainTimesFragment trainsFragment;
	LoadingFragment loadingFragment;


	public static Intent getStartIntent(Context context){
		Intent intent = new Intent(context, StationTimes.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and closes activities above
		// it, rather than stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Ensure database is ready to go
		try{
			TrainDatabase db = new TrainDatabase();
			db.Open(this, false);
			db.Close();
		}catch(Exception e){
			
		}
		
		// The tag lookup reuses a fragment the manager restored after recreation, so a second copy
		// is not added.
		if(getSupportFragmentManager().findFragmentByTag(TRAINS_TAG)==null){
			trainsFragment = new TrainTimesFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, trainsFragment, TRAINS_TAG).commit();
		}else{
			trainsFragment = (TrainTimesFragment)getSupportFragmentManager().findFragmentByTag(TRAINS_TAG);
		}

		if(AppData.isUpdateRequired(this)){
			if(getSupportFragmentManager().findFragmentByTag(LOADING_TAG)==null){

				// The service starts only when no loading fragment exists, so recreating the
				// activity mid-load does not start it again.
				startService(new Intent(this, ProcessDataService.class));
				loadingFragment = new LoadingFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.content_frame, loadingFragment, LOADING_TAG).commit();
			}else{
				loadingFragment = (LoadingFragment)getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
			}
		}
	}

	public void loadingComplete(){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.remove(loadingFragment);
		ft.commit();
		
		trainsFragment.finishRestore();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reaches the times fragment only while no menu is showing; a true result consumes
		// the key.
		if(!isMenuShowing()){
			if((keyCode == KeyEvent.KEYCODE_BACK) && trainsFragment.HandleBackKey()){
				return true;
			}
		}
		if((keyCode == KeyEvent.KEYCODE_SEARCH) && trainsFragment.HandleSearchKey()){
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	public void checkPremium(){
		MenuFragment f = (MenuFragment)getSupportFragmentManager().findFragmentByTag(MenuFragment.TAG);
		if(f!=null){
			f.checkPremium();
		}
	}
}
