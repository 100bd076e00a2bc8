package com.chartboost.sdk;

/** Stand-in for Chartboost's named places where an ad may be shown. */
public final class CBLocation {
    public static final String LOCATION_HOME_SCREEN = "Home Screen";

    private CBLocation() {}
}
