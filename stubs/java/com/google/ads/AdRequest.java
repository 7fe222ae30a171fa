/*
 * Stand-in for the ad network's ad request (see AdView).
 */
package com.google.ads;

/**
 * Has no settings here; the real request also takes keywords and test devices.
 */
public class AdRequest {
}
