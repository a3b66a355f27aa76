/*
 * Keeps the set of lockscreen wallpapers as one string in the "wallpapers" SharedPreferences file,
 * and rotates the active one each time the unlock broadcast arrives. Every change reads and
 * rewrites the whole list through loadWallpapers and saveWallpapers. The active wallpaper is held
 * apart, in AppSettings, as a type and a name, and saveWallpapers calls switchWallpaper whenever
 * the active one has dropped out of the list. The single instance is created under a lock and
 * registers the unlock receiver when it is built. WallpaperInfo is the entry type, with a
 * "type:value" text form for storage and a Parcel form.
 */
package com.velvavex.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.LockscreenIntents;
import com.velvavex.core.sdk.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Keeps the wallpaper list in SharedPreferences as one string. On each unlock broadcast it picks
 * the next wallpaper and stores it as current through AppSettings.
 */
public class PrivateWallpaperManager {

    private static final String TAG = PrivateWallpaperManager.class.getSimpleName();
    private static Object lock = new Object();


    private Context context;
    private BroadcastReceiver unlockReceiver;
    private static PrivateWallpaperManager instance;
    /**
     * Created on the first switch among several wallpapers, then shared by every later call.
     */
    private static Random random;

    /**
     * An empty stored list is seeded with the wallpaper AppSettings currently holds, so the list
     * is not left empty; an existing list is first pruned of missing files.
     */
    private PrivateWallpaperManager(Context ctx) {
        unlockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switchWallpaper();
            }
        };

        context = ctx;

        List<WallpaperInfo> wallpaperInfos = loadWallpapers();
        if (wallpaperInfos.size() == 0) {
            WallpaperInfo info = getCurrentWallpaper();
            wallpaperInfos.add(info);
            saveWallpapers(wallpaperInfos);
        } else {
            checkMissingFiles();
        }

        IntentFilter screenActionFilter = new IntentFilter();
        screenActionFilter.addAction("com.velvavex.intent.action.UNLOCKED");

        // Registered on the application context with LockscreenIntents.PERMISSION, so only senders
        // holding that permission trigger a switch; this class never unregisters it.
        context.getApplicationContext().registerReceiver(unlockReceiver, screenActionFilter,
                LockscreenIntents.PERMISSION, null);
    }

    /**
     * Only the first caller's Context is kept; once the instance exists, later arguments are
     * ignored.
     */
    public static PrivateWallpaperManager getInstance(Context ctx) {
        synchronized (lock) {
            if (instance == null) {
                instance = new PrivateWallpaperManager(ctx);
            }
        }

        return instance;
    }

    public File getWallpaperDir() {
        return context.getDir("wallpaper", Context.MODE_PRIVATE);
    }

    /**
     * Returns true only when at least one entry was dropped and the shorter list was saved.
     */
    public boolean checkMissingFiles() {
        List<WallpaperInfo> infos = loadWallpapers();
        List<WallpaperInfo> removedInfos = new ArrayList<WallpaperInfo>();

        File wallpaperDir = getWallpaperDir();

        for (WallpaperInfo info : infos) {
            // type 3 refers to a file inside the wallpaper dir
            if (info.type == 3) {
                File file = new File(wallpaperDir, info.value);
                if (!file.isFile()) {
                    removedInfos.add(info);
                }
            }
        }

        // Removal goes through indexOf, which uses WallpaperInfo.equals, so type 3 entries are
        // matched by type and file name.
        for (int i = removedInfos.size() - 1; i >= 0; --i) {
            int index = infos.indexOf(removedInfos.get(i));
            if (index >= 0) {
                infos.remove(index);
            }
        }

        if (removedInfos.size() > 0) {
            // An empty list is refused by saveWallpapers, so if every entry was removed the
            // default type 1 entry takes their place.
            if (infos.size() == 0) {
                infos.add(createDefaultWallpaper());
            }

            saveWallpapers(infos);
            return true;
        } else {
            return false;
        }
    }

    public void saveWallpapers(List<WallpaperInfo> infos) {
        // An empty list throws in debug builds; otherwise it is only logged and skipped, and the
        // previously stored string stays.
        if (infos.size() == 0) {
            if (LogUtil.DEBUG) {
                throw new IllegalStateException("Should not set 0 length wallpaper.");
            } else {
                LogUtil.e(TAG, "Should not set 0 length wallpaper.");
                return;
            }
        }

        int count = infos.size();
        // Entries are joined with semicolons: type 1 with no value and type 3 named a.jpg give
        // "1:;3:a.jpg". The 35 characters per entry only size the buffer at the start.
        StringBuilder builder = new StringBuilder(count * 35);
        builder.append(WallpaperInfo.serialize(infos.get(0)));
        for (int i = 1; i < count; ++i) {
            builder.append(";").append(WallpaperInfo.serialize(infos.get(i)));
        }

        // commit writes synchronously, so the switchWallpaper call below already sees the new
        // list.
        context.getSharedPreferences("wallpapers", Context.MODE_PRIVATE).edit()
                .putString("wallpapers", builder.toString()).commit();

        if (!infos.contains(getCurrentWallpaper())) {

            switchWallpaper();
        }
    }

    public List<WallpaperInfo> loadWallpapers() {
        String wallpapers = context.getSharedPreferences("wallpapers", Context.MODE_PRIVATE)
                .getString("wallpapers", "");
        List<WallpaperInfo> infos = new ArrayList<WallpaperInfo>();
        if (!TextUtils.isEmpty(wallpapers)) {
            // Each piece goes through WallpaperInfo.parse; pieces it returns null for, such as
            // empty ones, are skipped instead of failing the whole load.
            String[] wallpaperInfoStrings = wallpapers.split(";");
            if (wallpaperInfoStrings != null) {
                for (String infoString : wallpaperInfoStrings) {
                    WallpaperInfo info = WallpaperInfo.parse(infoString);
                    if (info != null) {
                        infos.add(info);
                    }
                }
            }
        }

        return infos;
    }

    public void addWallpaper(WallpaperInfo info) {
        List<WallpaperInfo> infos = loadWallpapers();
        infos.add(info);
        saveWallpapers(infos);
    }

    public void removeWallpaper(WallpaperInfo info) {
        List<WallpaperInfo> infos = loadWallpapers();
        for (WallpaperInfo i : infos) {
            if (i.equals(info)) {
                // The break is required, because removing from the list during a for-each would
                // make the next iteration throw ConcurrentModificationException; only the first
                // matching entry is removed.
                infos.remove(i);
                break;
            }
        }
        // Removing the last entry hands saveWallpapers an empty list, which it refuses.
        saveWallpapers(infos);
    }

    public void switchWallpaper() {
        List<WallpaperInfo> infos = loadWallpapers();
        if (infos.size() == 0) {
            WallpaperInfo info = createDefaultWallpaper();
            applyWallpaper(info);
        } else if (infos.size() == 1) {
            //只有一张壁纸
            if (!getCurrentWallpaper().equals(infos.get(0))) {
                applyWallpaper(infos.get(0));
            }
        } else {
            //多张壁纸
            infos.remove(getCurrentWallpaper());

            if (random == null) {
                random = new Random();
            }

            applyWallpaper(infos.get(random.nextInt(infos.size())));
        }
    }

    public boolean hasLiveWallpaper() {
        List<WallpaperInfo> infos = loadWallpapers();
        for (WallpaperInfo info : infos) {
            if (info.type == 2) {
                return true;
            }
        }

        return false;
    }

    private WallpaperInfo createDefaultWallpaper() {
        return new WallpaperInfo(1, null);
    }

    private void applyWallpaper(WallpaperInfo info) {
        // Both settings are overwritten together; for types other than 3 the name becomes null or
        // empty.
        AppSettings.setLockscreenWallpaper(context, info.type);
        AppSettings.setCustomWallpaperName(context, info.value);
    }

    /**
     * Only type 3 reads the stored name; other types get a null value, which equals ignores for
     * them.
     */
    private WallpaperInfo getCurrentWallpaper() {
        int type = AppSettings.getLockscreenWallpaper(context);
        String value = null;

        if (type == 3) {
            value = AppSettings.getCustomWallpaperName(context);
        }

        return new WallpaperInfo(type, value);
    }

    public static class WallpaperInfo implements Parcelable {
        public int type;
        public String value;

        public WallpaperInfo(int type, String value) {
            this.type = type;
            this.value = value;
        }

        WallpaperInfo(Parcel parcel) {
            type = parcel.readInt();
            value = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeString(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof WallpaperInfo) {
                WallpaperInfo info = (WallpaperInfo) o;
                // only file based wallpapers (type 3) compare their value
                if (type == info.type
                        && (type != 3 || value.equals(info.value))) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // A null value and an empty value hash alike, matching how a null value comes back as
            // an empty string after serialize and parse.
            return type + (value == null ? "" : value).hashCode();
        }

        static String serialize(WallpaperInfo info) {
            return new StringBuilder(String.valueOf(info.type)).append(":")
                    .append(TextUtils.isEmpty(info.value) ? "" : info.value).toString();
        }

        static WallpaperInfo parse(String string) {
            if (!TextUtils.isEmpty(string)) {
                int index = string.indexOf(":");
                // The index > 0 test also rejects a piece that starts with a colon and so has no
                // type. The type text must be an integer, or Integer.valueOf throws
                // NumberFormatException. Only the first colon splits the piece, so a value may
                // itself contain colons.
                if (index > 0) {
                    int type = Integer.valueOf(string.substring(0, index));
                    String value = string.substring(index + 1, string.length());
                    return new WallpaperInfo(type, value);
                }
            }

            return null;
        }

        public static final Parcelable.Creator<WallpaperInfo> CREATOR = new Parcelable.Creator<WallpaperInfo>() {
            @Override
            public WallpaperInfo createFromParcel(Parcel source) {
                return new WallpaperInfo(source);
            }

            @Override
            public WallpaperInfo[] newArray(int size) {
                return new WallpaperInfo[size];
            }
        };
    }
}
