package android.app.wallpaper;

/**
 * Host fix: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which the SDK 35
 * framework lacks, so WallpaperManager could not load. Nothing uses it.
 */
public final class WallpaperDescription {
}
