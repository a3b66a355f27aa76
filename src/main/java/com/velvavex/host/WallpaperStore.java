/*
 * Keeps the list of lockscreen wallpapers to rotate among. The list is stored as one string in the
 * wallpapers preferences, with each entry written as type:key and entries joined by semicolons.
 * Each unlock broadcast applies a random entry other than the current one through AppSettings. The
 * constructor seeds an empty list with the current wallpaper, or else prunes entries whose files
 * are gone. Mutators load the list, edit it and save it, and saving a list without the current
 * wallpaper switches to another one.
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

public class WallpaperStore {
  private static final String TAG = WallpaperStore.class.getSimpleName();
  private static Object lock = new Object();
  private static WallpaperStore instance;

  private Context context;

  private static Random random;
  private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      showRandomWallpaper();
    }
  };

  private WallpaperStore(Context context) {
    this.context = context;
    List<WallpaperEntry> wallpapers = loadWallpapers();
    if (wallpapers.size() == 0) {
      wallpapers.add(this.currentWallpaperEntry());
      this.saveWallpapers(wallpapers);
    } else {
      removeMissingFiles();
    }

    IntentFilter filter = new IntentFilter("com.velvavex.intent.action.UNLOCKED");
    // Only senders that hold LockscreenIntents.PERMISSION can deliver the unlock broadcast.
    this.context.getApplicationContext().registerReceiver(unlockReceiver, filter,
        LockscreenIntents.PERMISSION, null);
  }

  public static WallpaperStore getInstance(Context context) {
    // The lock covers both the check and the construction, so only one instance is built; the
    // context from later calls is ignored.
    synchronized (lock) {
      if (instance == null) {
        instance = new WallpaperStore(context);
      }
    }
    return instance;
  }

  /** Removes custom wallpapers that are currently not in wallpaper directory. */
  public boolean removeMissingFiles() {
    List<WallpaperEntry> currentWallpapers = loadWallpapers();
    List<WallpaperEntry> missing = new ArrayList<>();
    File wallpaperDir = getWallpaperDir();
    for (WallpaperEntry entry : currentWallpapers) {
      // Type 3 is a custom wallpaper stored as a file.
      if (entry.type == 3) {
        // The key is taken as a file name inside the wallpaper directory; a missing file, or a
        // path that is not a regular file, marks the entry.
        if (!new File(wallpaperDir, entry.key).isFile()) {
          missing.add(entry);
        }
      }
    }
    for (int i=missing.size()-1; i>=0; i--) {
      currentWallpapers.remove(missing.get(i));
    }
    if (missing.size() > 0) {
      // If every entry was pruned, the default type 1 entry is stored so the saved list is not
      // empty. The return value tells whether anything was removed.
      if (currentWallpapers.size() == 0) {
        currentWallpapers.add(defaultWallpaperEntry());
      }
      this.saveWallpapers(currentWallpapers);
      return true;
    }
    return false;
  }

  public File getWallpaperDir() {
    return context.getDir("wallpaper", Context.MODE_PRIVATE);
  }

  public void saveWallpapers(List<WallpaperEntry> wallpapers) {
    // This safeguard is supposed to prevent any accidentally wiping-out of wallpapers.
    if (wallpapers.size() == 0) {
      if (LogUtil.DEBUG) {
        throw new IllegalStateException("Should not set 0 length wallpaper.");
      } else {
        LogUtil.e(TAG, "Should not set 0 length wallpaper.");
      }
    } else {
      final int mapSize = wallpapers.size();
      // 35 characters per entry is only the starting capacity. For example, entries (1, null) and
      // (3, "a.jpg") become "1:;3:a.jpg".
      StringBuilder builder = new StringBuilder(mapSize * 35);
      builder.append(WallpaperEntry.serialize(wallpapers.get(0)));
      for (int i=1; i<mapSize; i++) {
        builder.append(";").append(WallpaperEntry.serialize(wallpapers.get(i)));
      }
      String format = builder.toString();
      context.getSharedPreferences("wallpapers", Context.MODE_PRIVATE)
          .edit().putString("wallpapers", format).commit();
      // If the active wallpaper is no longer in the list, a different entry is applied at once.
      if (!wallpapers.contains(currentWallpaperEntry())) {
        showRandomWallpaper();
      }
    }
  }

  public List<WallpaperEntry> loadWallpapers() {
    String serialization = context.getSharedPreferences("wallpapers", Context.MODE_PRIVATE)
        .getString("wallpapers", "");

    List<WallpaperEntry> result = new ArrayList<>();

    if (!TextUtils.isEmpty(serialization)) {
      // Pieces that parse to null, such as empty ones or ones with no type before the colon, are
      // dropped.
      String[] entryStrings = serialization.split(";");
      if (entryStrings != null) {
        for (String str : entryStrings) {
          WallpaperEntry entry = WallpaperEntry.parse(str);
          if (entry != null) {
            result.add(entry);
          }
        }
      }
    }
    return result;
  }

  public void addWallpaper(WallpaperEntry entry) {
    List<WallpaperEntry> wallpapers = this.loadWallpapers();
    wallpapers.add(entry);
    saveWallpapers(wallpapers);
  }

  public void removeWallpaper(WallpaperEntry entry) {
    List<WallpaperEntry> wallpapers = this.loadWallpapers();
    // The loop stops right after the first removal, so only one equal entry goes and the list is
    // not changed while the iteration continues.
    for (WallpaperEntry e : wallpapers) {
      if (e.equals(entry)) {
        wallpapers.remove(e);
        break;
      }
    }
    this.saveWallpapers(wallpapers);
  }

  public void showRandomWallpaper() {
    List<WallpaperEntry> wallpapers = this.loadWallpapers();

    if (wallpapers.size() == 0) {
      applyWallpaper(defaultWallpaperEntry());
    } else if (wallpapers.size() == 1) {
      if (!this.currentWallpaperEntry().equals(wallpapers.get(0))) {
        applyWallpaper(wallpapers.get(0));
      }
    } else {
      // Removing the current entry first makes the pick differ from it. With entries 1, 2 and
      // 3:a.jpg while type 2 is active, the choice is uniform between 1 and 3:a.jpg. If the
      // current entry is not listed, every entry is a candidate.
      wallpapers.remove(this.currentWallpaperEntry());
      if (random == null) {
        random = new Random();
      }
      int index = random.nextInt(wallpapers.size());
      applyWallpaper(wallpapers.get(index));
    }
  }

  public boolean hasLiveWallpaper() {
    List<WallpaperEntry> wallpapers = this.loadWallpapers();
    for (WallpaperEntry wallpaper : wallpapers) {
      // Type 2 is a live wallpaper.
      if (wallpaper.type == 2) {
        return true;
      }
    }
    return false;
  }

  private WallpaperEntry defaultWallpaperEntry() {
    return new WallpaperEntry(1, null);
  }

  private void applyWallpaper(WallpaperEntry entry) {
    AppSettings.setLockscreenWallpaper(context, entry.type);
    AppSettings.setCustomWallpaperName(context, entry.key);
  }

  private WallpaperEntry currentWallpaperEntry() {
    int wallpaperType = AppSettings.getLockscreenWallpaper(context);
    String wallpaperKey = null;
    // Only type 3 reads the stored custom name; every other type gets a null key.
    if (wallpaperType == 3) {
      wallpaperKey = AppSettings.getCustomWallpaperName(context);
    }
    return new WallpaperEntry(wallpaperType, wallpaperKey);
  }

  public static class WallpaperEntry implements Parcelable {
    public static final Creator<WallpaperEntry> CREATOR = new Creator<WallpaperEntry>() {
      @Override public WallpaperEntry createFromParcel(Parcel in) {
        return new WallpaperEntry(in);
      }

      @Override public WallpaperEntry[] newArray(int size) {
        return new WallpaperEntry[size];
      }
    };

    public int type;
    public String key;

    public WallpaperEntry(int type, String key) {
      this.type = type;
      this.key = key;
    }

    WallpaperEntry(Parcel in) {
      this.type = in.readInt();
      this.key = in.readString();
    }

    @Override public int describeContents() {
      return 0;
    }

    /**
     * The type must be written before the key, in the same order the Parcel constructor reads
     * them.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.type);
      dest.writeString(this.key);
    }

    @Override public boolean equals(Object object) {
      if (!(object instanceof WallpaperEntry)) return false;

      WallpaperEntry other = (WallpaperEntry) object;

      // Keys only matter for custom wallpapers (type 3).
      return this.type == other.type
          && (this.type != 3 || this.key.equals(other.key));
    }

    @Override public int hashCode() {
      // A null key hashes like an empty string, so an entry parsed with key "" and one built with
      // a null key hash alike.
      return this.type + (this.key == null ? "".hashCode() : this.key.hashCode());
    }

    static WallpaperEntry parse(String serialization) {
      if (TextUtils.isEmpty(serialization)) return null;
      int pos = serialization.indexOf(":");
      // pos > 0 needs at least one character before the colon. "3:a.jpg" gives type 3 with key
      // "a.jpg", and "1:" gives type 1 with an empty key. Text with no colon, or starting with
      // one, returns null.
      if (pos > 0) {
        int type = Integer.valueOf(serialization.substring(0, pos));
        String key = serialization.substring(pos + 1, serialization.length());
        return new WallpaperEntry(type, key);
      }
      return null;
    }

    static String serialize(WallpaperEntry entry) {
      String keyStr = TextUtils.isEmpty(entry.key) ? "" : entry.key;
      return entry.type + ":" + keyStr;
    }
  }
}
