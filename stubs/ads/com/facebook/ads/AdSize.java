// Stand-in for the Audience Network ad SDK (com.facebook.ads): the banner size the app asks for.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
