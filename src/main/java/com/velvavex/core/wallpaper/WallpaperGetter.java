/*
 * Picks the lockscreen wallpaper according to the user's setting and falls back to the system
 * wallpaper whenever the chosen source yields nothing. A single process-wide instance holds the
 * application context and a cache of drawables keyed by lockscreen class name or custom file name.
 * The cache holds them weakly, so unused wallpapers can be collected and are reloaded on demand.
 * The system wallpaper bypasses the cache and is fetched from WallpaperManager on each request.
 */
package com.velvavex.core.wallpaper;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.core.sdk.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WallpaperGetter implements WallpaperProvider {

    private static WallpaperGetter instance;

    private WallpaperGetter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context rather than the caller's, so an activity passed in is not
     * retained.
     */
    public static WallpaperGetter getInstance(Context context) {
        if (instance == null) {
            synchronized (WallpaperGetter.class) {
                if (instance == null) {
                    instance = new WallpaperGetter(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private Context context;
    private Map<String, WeakReference<Drawable>> cache = new HashMap<String, WeakReference<Drawable>>();

    @Override
    public final Drawable getWallpaper(final Lockscreen lockscreen) {
        Drawable result = null;

        // 1: lockscreen's own wallpaper, 2: system wallpaper, 3: custom wallpaper
        int type = AppSettings.getLockscreenWallpaper(context);
        // Type 3 with a missing custom file falls back to the lockscreen's own wallpaper. An
        // unknown type or any null result ends at the system wallpaper, which for type 2 means a
        // second request.
        if (type == 1) {
            result = loadLockscreenWallpaper(lockscreen);
        } else if (type == 2) {
            result = loadSystemWallpaper(context);
        } else if (type == 3) {
            if ((result = loadCustomWallpaper(context)) == null) {
                result = loadLockscreenWallpaper(lockscreen);
            }
        }

        if (result != null) {
            return result;
        }

        return loadSystemWallpaper(context);
    }

    @Nullable
    protected Drawable loadLockscreenWallpaper(final Lockscreen lockscreen) {
        // Keyed by class name, so lockscreens of the same class share one cached drawable.
        return getOrLoadWallpaper(lockscreen.getClass().getName(), new WallpaperLoader() {
            @Override
            public Drawable load() {
                return lockscreen.getDefaultWallpaper();
            }
        });
    }

    @SuppressLint("ServiceCast")
    protected Drawable loadSystemWallpaper(Context context) {
        return ((WallpaperManager) context.getApplicationContext().getSystemService(Context.WALLPAPER_SERVICE)).getDrawable();
    }

    protected Drawable loadCustomWallpaper(final Context context) {
        final String name = AppSettings.getCustomWallpaperName(context);
        // Cached by file name only, so a file replaced under the same name keeps returning the
        // cached drawable while it is still reachable. A missing or unreadable file gives null.
        return getOrLoadWallpaper(name, new WallpaperLoader() {
            @Override
            public Drawable load() {
                File dir = context.getDir(getWallpaperDirName(), Context.MODE_PRIVATE);
                File wallpaperFile = new File(dir, name);
                if (wallpaperFile.exists()) {
                    try (FileInputStream in = new FileInputStream(wallpaperFile)) {
                        return new BitmapDrawable(context.getResources(), in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });
    }

    /**
     * A cleared weak reference is dropped and the loader runs again. Null results are not cached,
     * so a failing loader is retried on every call.
     */
    private Drawable getOrLoadWallpaper(String key, @NonNull WallpaperLoader loader) {
        LogUtil.i("WallpaperGetter", "getOrLoadWallpaper " + key);
        WeakReference<Drawable> ref = cache.get(key);
        if (ref != null) {
            Drawable drawable = ref.get();
            if (drawable != null) {
                LogUtil.i("WallpaperGetter", "getOrLoadWallpaper cache hit, use cache");
                return drawable;
            } else {
                cache.remove(key);
            }
        }

        Drawable drawable = loader.load();
        if (drawable != null) {
            LogUtil.i("WallpaperGetter", "getOrLoadWallpaper load and cache");
            cache.put(key, new WeakReference<Drawable>(drawable));
        }
        return drawable;
    }

    private String getWallpaperDirName() {
        return "wallpaper";
    }

    private interface WallpaperLoader {
        Drawable load();
    }
}
