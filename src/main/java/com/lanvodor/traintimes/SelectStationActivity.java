/*
 * Sets which station a home-screen widget shows. onCreate reads the widget ID and the preselected
 * station from the intent, then shows a StationSelectorDialog with this activity as its listener.
 * On selection it stores either 0, meaning the nearest station, or the chosen station's ID under
 * that widget ID in AppData, then asks TrainWidget.UpdateService to redraw that one widget.
 * Dismissing the dialog finishes the activity.
 */
package com.lanvodor.traintimes;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.dialogs.StationSelectorDialog;

public class SelectStationActivity extends FragmentActivity 
implements FragmentManager.OnBackStackChangedListener, StationSelectorDialog.StationSelectorListener{

	StationSelectorDialog dialog;
	/**
	 * Stays 0 when the intent has no widget ID extra.
	 */
	int _widgetID;
	
	public static Intent createIntent(Context context, int selectedStation)
	{
		Intent intent = new Intent(context, SelectStationActivity.class);
		
		intent.putExtra("SelectedStation", selectedStation);
		
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
	    // When the extra is present but unreadable, INVALID_APPWIDGET_ID is stored.
	    if(intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
	    	_widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 
	    			AppWidgetManager.INVALID_APPWIDGET_ID);
	    
		// 72 is used as the preselected station when no SelectedStation extra is present.
		dialog = StationSelectorDialog.newInstance(getIntent().getIntExtra("SelectedStation", 72), false);
		dialog.setOnOkClickListener(this);
		dialog.show(getSupportFragmentManager(), StationSelectorDialog.TAG);
	}
	
	@Override
	public void onBackStackChanged() {
		if(getSupportFragmentManager().getBackStackEntryCount() == 0)
			finish();
	}

	@Override
	public void onDismiss() {
		// The activity has no layout of its own, so closing the dialog ends it.
		finish();		
	}

	@Override
	public void onSelect() {
		//-- 0 means the widget shows the nearest station
		AppData.setWidgetPreference(this, _widgetID, dialog.isSelectNearest() ? 
				0 : dialog.getSelectionStation().getID());
		
		// Only the configured widget is refreshed, passed as a one-element ID array.
		TrainWidget.UpdateService.startService(this, new int[] { _widgetID });
	}
}
