/*
 * Stand-in for the ads library's AdRequest, which no registry reached here serves: the builder
 * only makes an empty request for the stand-in AdView.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
