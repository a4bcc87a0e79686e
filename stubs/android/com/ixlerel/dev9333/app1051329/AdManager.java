package com.ixlerel.dev9333.app1051329;

/**
 * Stand-in for the ad service: the screens' calls to load and reload their content ad land here,
 * and no ad is shown.
 */
public class AdManager {

    public static void loadAds() {
    }

    public static void reloadAds() {
    }
}
