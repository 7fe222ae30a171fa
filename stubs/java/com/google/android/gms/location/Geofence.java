/*
 * Stand-in for the location services' geofence (see LocationClient): a circle around a point.
 */
package com.google.android.gms.location;

public class Geofence {
	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final long NEVER_EXPIRE = -1;

	String requestId;
	int transitionTypes;
	double latitude;
	double longitude;
	float radius;

	public String getRequestId() {
		return requestId;
	}

	public static final class Builder {
		private final Geofence geofence = new Geofence();

		public Builder setRequestId(String requestId) {
			geofence.requestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			geofence.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			geofence.latitude = latitude;
			geofence.longitude = longitude;
			geofence.radius = radius;
			return this;
		}

		/** Geofences here never expire. */
		public Builder setExpirationDuration(long durationMillis) {
			return this;
		}

		/**
		 * Unlike the real builder, nothing here throws when the id, region or transitions are
		 * missing, and each call returns the same object rather than a new one.
		 */
		public Geofence build() {
			return geofence;
		}
	}
}
