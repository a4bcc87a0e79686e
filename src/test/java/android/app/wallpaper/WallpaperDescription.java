package android.app.wallpaper;

/**
 * The host's part: Robolectric 4.18.1's WallpaperManager shadow names this class of Android 16,
 * which the Android 15 jar lacks, so WallpaperManager could not load at sdk 35 without it.
 */
public final class WallpaperDescription {
}
