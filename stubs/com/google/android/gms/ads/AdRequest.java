package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's ad request (the AdMob SDK is not served here). No ad server is asked:
 * see Ad for how a load answers.
 */
public final class AdRequest {

    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
