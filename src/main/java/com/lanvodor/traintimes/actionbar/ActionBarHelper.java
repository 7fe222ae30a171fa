package com.lanvodor.traintimes.actionbar;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanvodor.traintimes.R;

/**
 * Shows an indeterminate progress in place of the refresh item (R.id.menu_refresh) while a
 * screen refreshes.
 */
public class ActionBarHelper {

	private Menu menu;
	private boolean refreshing;

	void setMenu(Menu menu) {
		this.menu = menu;
		apply();
	}

	public void setRefreshActionItemState(boolean refreshing) {
		this.refreshing = refreshing;
		apply();
	}

	private void apply() {
		MenuItem refreshItem = menu == null ? null : menu.findItem(R.id.menu_refresh);
		if (refreshItem != null) {
			if (refreshing) {
				refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			} else {
				refreshItem.setActionView((View) null);
			}
		}
	}
}
