package com.lantavan.lantavan;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/**
 * Lets android.widget.Filter run as on a device, on its own worker thread: Robolectric's own
 * shadow filters on the calling thread, where CityFilter's wait for the API would block the main
 * looper that delivers the answer.
 */
@Implements(Filter.class)
public class RealFilter {
}
