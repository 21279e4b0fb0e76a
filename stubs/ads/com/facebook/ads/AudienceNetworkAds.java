// Stand-in for the Audience Network ad SDK (com.facebook.ads), which is not served here:
// only the members the app calls. It shows no ads.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
