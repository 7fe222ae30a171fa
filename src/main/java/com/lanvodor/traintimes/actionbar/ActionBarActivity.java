package com.lanvodor.traintimes.actionbar;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.fragments.MenuFragment;

/**
 * Base of the main screens: the action bar, the navigation menu beside the content and the
 * refresh item's progress state. Screens add their fragment to R.id.content_frame; a screen that
 * calls setShowMenu(false) before onCreate sets its own content and gets no menu.
 */
public class ActionBarActivity extends FragmentActivity {

	private boolean showMenu = true;
	private int searchOrigin;
	private final ActionBarHelper actionBarHelper = new ActionBarHelper();

	public void setShowMenu(boolean showMenu) {
		this.showMenu = showMenu;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(!showMenu);
		}

		if (showMenu) {
			setContentView(R.layout.activity_main);
			if (getSupportFragmentManager().findFragmentByTag(MenuFragment.TAG) == null) {
				getSupportFragmentManager().beginTransaction()
					.add(R.id.left_drawer, MenuFragment.getInstance(), MenuFragment.TAG).commit();
			}
			dismissMenu();
		}
	}

	public void showMenu() {
		setMenuVisibility(View.VISIBLE);
	}

	public void dismissMenu() {
		setMenuVisibility(View.GONE);
	}

	public boolean isMenuShowing() {
		View menu = findViewById(R.id.left_drawer);
		return showMenu && menu != null && menu.getVisibility() == View.VISIBLE;
	}

	private void setMenuVisibility(int visibility) {
		View menu = findViewById(R.id.left_drawer);
		if (showMenu && menu != null) {
			menu.setVisibility(visibility);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && isMenuShowing()) {
			dismissMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (!showMenu) {
				finish();
			} else if (isMenuShowing()) {
				dismissMenu();
			} else {
				showMenu();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		actionBarHelper.setMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		actionBarHelper.setMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	public int getSearchOrigin() {
		return searchOrigin;
	}

	public void setSearchOrigin(int searchOrigin) {
		this.searchOrigin = searchOrigin;
	}

	public void setRefreshActionItemState(boolean refreshing) {
		actionBarHelper.setRefreshActionItemState(refreshing);
	}

	public ActionBarHelper getActionBarHelper() {
		return actionBarHelper;
	}
}
