/*
 * Shows the bundled network map image in a WebView that the user can zoom.
 */
package com.lanvodor.traintimes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanvodor.traintimes.R;

public class NetworkMapFragment extends Fragment {
	public static final String TAG = NetworkMapFragment.class.getSimpleName();
	
	public static NetworkMapFragment createInstance() {
		return new NetworkMapFragment();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout;
		// When container is null the fragment returns no view, and no WebView is set up.
		if (container == null) {
			// Without a containing frame there is no UI to display.
			layout = null;
		} else {
			layout = inflater.inflate(R.layout.fragment_network_map, container, false);
			WebView webView = (WebView) layout.findViewById(R.id.webView);
			// File access lets the WebView load the android_asset URL, and the built-in zoom
			// controls let the user scale the image.
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.loadUrl("file:///android_asset/Network-Map.png");
		}
		return layout;
	}
}
