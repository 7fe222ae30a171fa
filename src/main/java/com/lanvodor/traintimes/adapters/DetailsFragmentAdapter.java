/*
 * Supplies one DetailsFragment per train to a ViewPager, pairing each train with a delay report
 * matched by service ID and a line matched by line ID. The fragment cache is sized once from the
 * train list, so that list must not grow after construction.
 */
package com.lanvodor.traintimes.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanvodor.traintimes.entities.Delay;
import com.lanvodor.traintimes.entities.Line;
import com.lanvodor.traintimes.entities.TrainTime;
import com.lanvodor.traintimes.fragments.DetailsFragment;

import java.util.ArrayList;

public class DetailsFragmentAdapter extends FragmentPagerAdapter {
	private ArrayList<TrainTime> trains;
	private Fragment[] fragments;
	private ArrayList<Line> lines;
	private ArrayList<Delay> delays;
	
	public DetailsFragmentAdapter(FragmentManager fm, ArrayList<TrainTime> trains, ArrayList<Delay> delays, ArrayList<Line> lines) {
		super(fm);
		this.trains = trains;
		fragments = new Fragment[this.trains.size()];
		this.lines = lines;
		this.delays = delays;
	}
	
	@Override
	public int getCount() {
		return trains.size();
	}

	@Override
	public Fragment getItem(int position) {
		// Fragments are created lazily and cached per position
		if (fragments[position] == null) {
			TrainTime train = trains.get(position);
			Delay delay = null;
			Line line = null;
			
			// Only the first matching delay and the first matching line are used. Either one stays
			// null when nothing matches, and createInstance then receives null.
			for (int i = 0; delays != null && i < delays.size(); i++) {
				if (delays.get(i).getServiceID() == train.getServiceID()) {
					delay = delays.get(i);
					break;
				}
			}
			
			for (int i = 0; lines != null && i < lines.size(); i++) {
				if (lines.get(i).getID() == train.getLineID()) {
					line = lines.get(i);
					break;
				}
			}
			
			fragments[position] = DetailsFragment.createInstance(train, delay, line);
		}
		return fragments[position];

	}

}
