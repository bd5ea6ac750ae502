package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which no registry here serves: a kit that
 * Fabric.with registers and logs. Crashes are not reported anywhere.
 */
public class Crashlytics {
}
