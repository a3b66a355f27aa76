/*
 * Reads and writes the lockscreen's global settings as key-value pairs in one SharedPreferences
 * file, "global_config", opened with MODE_MULTI_PROCESS on each call so that values written by
 * another process are re-read. Each setting pairs a setter that commits one key with a getter that
 * supplies a default when the key is absent. With an empty file, sound, notifications, previews
 * and the alarm read as on, and the status bar hiding and shortcuts read as off. The shortcut list
 * is one ';'-terminated string of package/class entries that addShortcut, removeShortcut and
 * replaceShortcut rewrite as a whole. isLockscreenSoundEnabled and getDateFormatString derive
 * their results from other stored values.
 */
package com.velvavex.core.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.velvavex.core.dateformat.DateFormatHelper;

/**
 * 用于存储一些全局设置
 */
public class GlobalSettings {
    /**
     * Any code can change this at run time for every user of the class, since it is public static
     * and not final.
     */
    public static int API_LEVEL = 4;
	
	/**
	 * Owner info display types
	 */
	public static final int LOCKSCREEN_OWNER_INFO_TYPE_HIDE = 0;
	/**
	 * The default that getOwnerInfoType returns when nothing is stored.
	 */
	public static final int LOCKSCREEN_OWNER_INFO_TYPE_AUTO = 1;
	public static final int LOCKSCREEN_OWNER_INFO_TYPE_CUSTOM = 2;
	
	/**
	 * Carrier text display types
	 */
	public static final int LOCKSCREEN_CARRIER_TEXT_TYPE_HIDE = 0;
	/**
	 * The default that getCarrierTextType returns when nothing is stored.
	 */
	public static final int LOCKSCREEN_CARRIER_TEXT_TYPE_AUTO = 1;
	public static final int LOCKSCREEN_CARRIER_TEXT_TYPE_CUSTOM = 2;
	
	
	
	
	public static boolean isLockscreenSoundEnabled(Context context) {
		// Both flags default to true, so the result stays true until either lock_sound_enable or
		// the general enable_sound key is stored as false; for example, lock sound on with sound
		// off gives false.
		boolean lockscreenSoundEnable = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getBoolean("lock_sound_enable", true);
		boolean enableSound = isSoundEnabled(context);
		return lockscreenSoundEnable && enableSound;
	}
	public static void setLockscreenSoundEnabled(Context context, boolean enabled) {
		SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
		preferencesEditor.putBoolean("lock_sound_enable", enabled);
		// commit writes synchronously and returns only after the change is stored, so a read right
		// after it sees the new value.
		preferencesEditor.commit();
	}
	/**
	 * Writes enable_sound, the master switch that isLockscreenSoundEnabled also reads.
	 */
	public static void setEnableSound(Context context,boolean isEnable) {
		SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
		preferencesEditor.putBoolean("enable_sound", isEnable);
		preferencesEditor.commit();
	}
	public static boolean isSoundEnabled(Context context) {
		return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getBoolean("enable_sound", true);
	}
	
	/**
	 * Writes enable_lock_sound, a key separate from the lock_sound_enable key that
	 * setLockscreenSoundEnabled writes; the getters here read the two independently.
	 */
	public static void setEnableLockSound(Context context,boolean isEnable) {
		SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
		preferencesEditor.putBoolean("enable_lock_sound", isEnable);
		preferencesEditor.commit();
	}
	public static boolean isLockSoundEnabled(Context context) {
		return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getBoolean("enable_lock_sound", true);
	}
	
	public static void setEnableUnlockSound(Context context,boolean isEnable) {
		SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
		preferencesEditor.putBoolean("enable_unlock_sound", isEnable);
		preferencesEditor.commit();
	}
	public static boolean isUnlockSoundEnabled(Context context) {
		return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getBoolean("enable_unlock_sound", true);
	}
	
	/**
	 * 设置音量
	 */
	public static void setSoundVolume(Context context, float volume) {
		// The value is stored as given with no range check, and getSoundVolume returns 1.0 when
		// nothing is stored.
		SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
		preferencesEditor.putFloat("sound_volume", volume);
		preferencesEditor.commit();
	}
	public static float getSoundVolume(Context context) {
		return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getFloat("sound_volume", 1.0f);
	}
	
	
	
	/**
	 * Stream type
	 */
	public static void setStreamType(Context context, int streamType) {
		SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
		preferencesEditor.putInt("stream_type", streamType);
		preferencesEditor.commit();
	}
	public static int getStreamType(Context context) {
		// An unset stream type reads as AudioManager.STREAM_SYSTEM.
		return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getInt("stream_type", AudioManager.STREAM_SYSTEM);
	}

    /**
     * Owner Info
     */
    public static void setOwnerInfoType(Context context, int type) {
    	SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
		// Any int is accepted here; the LOCKSCREEN_OWNER_INFO_TYPE constants above are the defined
		// values.
		preferencesEditor.putInt("owner_info_type", type);
		preferencesEditor.commit();
    }
    public static int getOwnerInfoType(Context context) {
    	return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getInt("owner_info_type", LOCKSCREEN_OWNER_INFO_TYPE_AUTO);
    }

    public static void setOwnerInfo(Context context, String info) {
    	SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
		preferencesEditor.putString("saved_owner_info", info);
		preferencesEditor.commit();
    }
    public static String getSavedOwnerInfo(Context context) {
    	// Returns an empty string when no owner info is stored.
    	return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getString("saved_owner_info", "");
    }
	
    /**
     * Carrier
     */
    public static void setCarrierTextType(Context context, int type) {
    	SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
		// As with owner info, any int is accepted, and the getter defaults to
		// LOCKSCREEN_CARRIER_TEXT_TYPE_AUTO.
		preferencesEditor.putInt("carrier_text_type", type);
		preferencesEditor.commit();
    }
    public static int getCarrierTextType(Context context) {
    	return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getInt("carrier_text_type", LOCKSCREEN_CARRIER_TEXT_TYPE_AUTO);
    }
    public static void setCarrierText(Context context, String info) {
    	SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
		preferencesEditor.putString("saved_carrier_text", info);
		preferencesEditor.commit();
    }
    public static String getSavedCarrierText(Context context) {
    	// Returns an empty string when no carrier text is stored.
    	return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getString("saved_carrier_text", "");
    }
    
    /**
     * Date Format
     */
    public static void setDateFormat(Context context, int formatId) {
    	// A chained form of the same edit and synchronous commit that the other setters use.
    	context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit().putInt("date_format", formatId).commit();
    }
    public static int getDateFormat(Context context) {
    	// Id 0 is returned when no format has been chosen.
    	return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getInt("date_format",0);
    }
    
    public static String getDateFormatString(Context context) {
       // Looks up the stored id, 0 when unset, and lets DateFormatHelper turn it into a format
       // string.
       return DateFormatHelper.getDateFormat(context, getDateFormat(context));
    }
    
    /**
     * 设置快捷方式
     */
    public static String getShortcutAppList(Context context) {
        // Used only when short_app_list is absent; each entry is package/class followed by ';',
        // the layout that the add, remove and replace methods depend on.
        String defaultValue =
                "com.android.mms/com.android.mms.ui.BootActivity;"
                        + "com.android.browser/com.android.browser.BrowserActivity;"
                        + "com.android.contacts/com.android.contacts.activities.PeopleActivity;"
                        + "com.android.contacts/com.android.contacts.activities.DialtactsActivity;"
                        + "com.android.gallery3d/com.android.camera.CameraLauncher;";
        return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getString("short_app_list",
                defaultValue);
    }
	 public static void addShortcut(Context context,String packageName,String className){
       // A null part makes the call return silently, so no entry containing "null" is ever formed
       // from a missing argument.
       if (packageName == null|| className == null){
    	   
    	   return;
       }
	   String installedApps=getShortcutAppList(context);
       // The tag takes the package/class form of the entries in the default list.
       String appTag = packageName + "/" + className;
	   // Appends only when the tag is no whole entry of the list, so repeated calls add no
	   // duplicate. For example, "a/b;" plus c/d gives "a/b;c/d;".
	   if (!(";" + installedApps).contains(";" + appTag + ";")) {
         String appTagsString =  appTag + ";";
         String value = installedApps + appTagsString;
         SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config",
                    Context.MODE_MULTI_PROCESS).edit();
            preferencesEditor.putString("short_app_list", value);
            preferencesEditor.commit();
        }
    }
    public static void removeShortcut(Context context,String packageName,String className){
        if (packageName == null|| className == null){
     	   
     	   return;
     	   
        }
        String installedApps=getShortcutAppList(context);
        String appTag = packageName + "/" + className;
         // Prepending ';' lets the first entry match like the others, and it stops a tag that is
         // only the tail of a longer entry from matching; for example, ";b/c;" is not found in
         // ";a.b/c;".
         if ((";" + installedApps).contains(";" + appTag + ";")) {
           // replace removes each matching entry, not only the first, and substring(1) below drops
           // the ';' that was added for matching.
           String appTagsString =  appTag + ";";
           // Removes the whole entry together with its trailing ';', so the remaining entries stay
           // ';'-terminated. For example, "a/b;c/d;" without c/d becomes "a/b;".
           String value=(";" + installedApps).replace(";" + appTagsString, ";").substring(1);
           SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config",
                      Context.MODE_MULTI_PROCESS).edit();
              preferencesEditor.putString("short_app_list", value);
              preferencesEditor.commit();
          }
       }
    public static void replaceShortcut(Context context,String oldPackageName,String oldClassName,
            String newPackageName,String newClassName){
        if (oldPackageName == null|| oldClassName == null ||newPackageName == null
            || newClassName == null){
            
            return;
        }
        String installedApps=getShortcutAppList(context);
        String oldAppTag = oldPackageName + "/" + oldClassName;
        String newAppTag = newPackageName + "/" + newClassName;
         // Nothing changes when the old entry is missing or the new one is already listed, so a
         // replace never creates a duplicate; for example, with "a/b;c/d;", replacing a/b by c/d
         // leaves the list unchanged.
         if ((";" + installedApps).contains(";" + oldAppTag + ";")
                 && !(";" + installedApps).contains(";" + newAppTag + ";")) {
           // Only whole entries are swapped, and each keeps its terminator and its position in
           // the list.
           String value=(";" + installedApps).replace(";" + oldAppTag + ";", ";" + newAppTag + ";").substring(1);
           SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config",
                      Context.MODE_MULTI_PROCESS).edit();
              preferencesEditor.putString("short_app_list", value);
              preferencesEditor.commit();
          }
       }
    public static void setShowShortcut(Context context, boolean value){
        SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
        preferencesEditor.putBoolean("enable_shortcut", value);
        preferencesEditor.commit();
    }
    public static boolean isShowShortcut(Context context){
        // Shortcuts stay hidden until setShowShortcut stores true.
        return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getBoolean("enable_shortcut",false);
    }
    public static void setShowNotification(Context context, boolean value){
        SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
        preferencesEditor.putBoolean("show_notification", value);
        preferencesEditor.commit();
    }
    public static boolean isShowNotification(Context context){
        // Notifications, and at 525 message previews, stay on until stored as false.
        return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getBoolean("show_notification",true);
    }
    public static void setPreviewMessage(Context context, boolean value){
        SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
        preferencesEditor.putBoolean("message_preview", value);
        preferencesEditor.commit();
    }
    
    public static boolean isPreviewMessage(Context context){
        return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getBoolean("message_preview",true);
    }
    public static void setEnableAlarm(Context context,boolean isEnable) {
        SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
        preferencesEditor.putBoolean("enable_alarm", isEnable);
        preferencesEditor.commit();
    }
    public static boolean isAlarmEnable(Context context) {
        // The alarm reads as enabled until setEnableAlarm stores false.
        return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getBoolean("enable_alarm", true);
    }
    
    public static boolean isHideStatusBar(Context context) {
        // The status bar counts as shown until setHideStatusBar stores true.
        return context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).getBoolean("hide_status_bar", false);
    }
    
    public static void setHideStatusBar(Context context, boolean hideStatusBar){
        SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit();
        preferencesEditor.putBoolean("hide_status_bar", hideStatusBar);
        preferencesEditor.commit();
    }
    
   
}
