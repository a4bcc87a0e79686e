package com.ixlerel.dev9333.app1051329.ads;

/**
 * Stand-in for the ad service's settings: no ad type is set.
 */
public class AdConfig {
    public static int adType;
}
