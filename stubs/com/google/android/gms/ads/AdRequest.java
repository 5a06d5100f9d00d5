package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad request (see AdView): it carries nothing, since the
 * stand-in banner needs no targeting.
 */
public class AdRequest {
    /** The banner could not be fetched for want of a network connection. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
