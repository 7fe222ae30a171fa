/*
 * Stand-in for the location services' client (the real one needs the store's services, not here).
 * It hands on to android.location.LocationManager: the last known location, location updates,
 * and geofences, which it watches itself on the LocationManager's fixes and reports by sending
 * the geofence's PendingIntent with the transition and the triggering request ids as extras.
 * Callbacks come on the main looper.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
	static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_ids";
	static final String EXTRA_ERROR_CODE = "com.google.android.location.intent.extra.error_code";

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
	}

	private final Context context;
	private final ConnectionCallbacks connectionCallbacks;
	private final OnConnectionFailedListener failedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connecting;
	private boolean connected;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
		this.context = context.getApplicationContext();
		this.connectionCallbacks = connectionCallbacks;
		this.failedListener = failedListener;
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The only failure here is a missing LocationManager; the real client also fails to connect
	 * when the location services are missing, outdated or disabled.
	 */
	public void connect() {
		connecting = true;
		handler.post(new Runnable() {
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				if (locationManager() == null) {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
				} else {
					connected = true;
					connectionCallbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		for (android.location.LocationListener listener : listeners.values()) {
			locationManager().removeUpdates(listener);
		}
		listeners.clear();
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	private void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
	}

	/** The newest fix any enabled provider knows, or null. */
	public Location getLastLocation() {
		checkConnected();
		Location best = null;
		for (String provider : locationManager().getProviders(true)) {
			Location location = locationManager().getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	/** Every fix of the enabled providers is handed on. */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		checkConnected();
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, platformListener);
		requestFixes(locationManager(), platformListener);
	}

	public void removeLocationUpdates(LocationListener listener) {
		checkConnected();
		android.location.LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			locationManager().removeUpdates(platformListener);
		}
	}

	private static void requestFixes(LocationManager manager, android.location.LocationListener listener) {
		for (String provider : manager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			}
		}
	}

	// Geofences stay registered, as with the real services, after the client that added them is gone.
	private static final Map<String, Fence> fences = new LinkedHashMap<String, Fence>();
	private static FenceWatcher fenceWatcher;
	// The LocationManager the watcher listens to; another one (a new application, as in each test)
	// starts afresh: the old fences and watcher went with the old one.
	private static LocationManager watchedManager;

	static class Fence {
		Geofence geofence;
		PendingIntent intent;
		Boolean inside;
	}

	/**
	 * Any number of fences is accepted and the status is always success, whereas the real services
	 * refuse more than 100 geofences per app with a too-many-geofences status.
	 */
	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, final OnAddGeofencesResultListener listener) {
		checkConnected();
		final String[] ids = new String[geofences.size()];
		synchronized (fences) {
			if (watchedManager != locationManager()) {
				fences.clear();
				fenceWatcher = new FenceWatcher(context);
				watchedManager = locationManager();
				requestFixes(watchedManager, fenceWatcher);
			}
			for (int i = 0; i < geofences.size(); i++) {
				Fence fence = new Fence();
				fence.geofence = geofences.get(i);
				fence.intent = pendingIntent;
				fences.put(fence.geofence.getRequestId(), fence);
				ids[i] = fence.geofence.getRequestId();
			}
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onAddGeofencesResult(0, ids);
			}
		});
	}

	public void removeGeofences(final List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener listener) {
		checkConnected();
		synchronized (fences) {
			for (String id : geofenceRequestIds) {
				fences.remove(id);
			}
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onRemoveGeofencesByRequestIdsResult(0, geofenceRequestIds.toArray(new String[0]));
			}
		});
	}

	/** Watches every fix against the registered geofences and sends their intents on a transition. */
	static class FenceWatcher implements android.location.LocationListener {
		private final Context context;

		FenceWatcher(Context context) {
			this.context = context;
		}

		public void onLocationChanged(Location location) {
			List<Fence> changed = new ArrayList<Fence>();
			synchronized (fences) {
				for (Fence fence : fences.values()) {
					float[] distance = new float[1];
					Location.distanceBetween(location.getLatitude(), location.getLongitude(),
							fence.geofence.latitude, fence.geofence.longitude, distance);
					boolean inside = distance[0] <= fence.geofence.radius;
					boolean entered = inside && (fence.inside == null || !fence.inside);
					boolean exited = !inside && fence.inside != null && fence.inside;
					fence.inside = inside;
					if (entered || exited) {
						changed.add(fence);
					}
				}
			}
			for (Fence fence : changed) {
				int transition = fence.inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
				if ((fence.geofence.transitionTypes & transition) != 0) {
					Intent fillIn = new Intent();
					fillIn.putExtra(EXTRA_TRANSITION, transition);
					fillIn.putExtra(EXTRA_GEOFENCE_IDS, new String[] { fence.geofence.getRequestId() });
					try {
						fence.intent.send(context, 0, fillIn);
					} catch (PendingIntent.CanceledException e) {
						synchronized (fences) {
							fences.remove(fence.geofence.getRequestId());
						}
					}
				}
			}
		}
	}

	/**
	 * The fence intents sent here never carry an error code, so this is false for them; the real
	 * services send an intent with one, for instance when geofencing becomes unavailable.
	 */
	public static boolean hasError(Intent intent) {
		return intent.hasExtra(EXTRA_ERROR_CODE);
	}

	public static int getErrorCode(Intent intent) {
		return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
		if (ids == null) {
			return null;
		}
		List<Geofence> geofences = new ArrayList<Geofence>();
		for (String id : ids) {
			geofences.add(new Geofence.Builder().setRequestId(id).build());
		}
		return geofences;
	}
}
