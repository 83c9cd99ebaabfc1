package com.google.android.ump;

/** Stand-in for Google's consent SDK (not served): the request carries no options here. */
public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
