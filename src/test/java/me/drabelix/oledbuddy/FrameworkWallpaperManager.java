package me.drabelix.oledbuddy;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Test stand-in: an empty shadow that replaces Robolectric's own shadow of WallpaperManager, which
 * fails on SDK 35 (it needs an API 36 class), so the framework's own WallpaperManager runs.
 */
@Implements(WallpaperManager.class)
public class FrameworkWallpaperManager {
}
