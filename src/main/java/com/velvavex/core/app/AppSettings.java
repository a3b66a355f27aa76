/*
 * Stores and reads the lock screen's user settings as static accessors over one preferences file
 * named "config", opened with MODE_MULTI_PROCESS so that separate processes work from the same
 * stored values. Each getter supplies its own default for a missing key, so a setting reads as
 * that default until its setter first runs; each setter writes its key or keys with a synchronous
 * commit. A few methods derive answers from several stored values (the swipe checks, the security
 * label) or keep a comma-separated package whitelist in a single string key. hasNavigationBar is
 * the exception: it asks the window manager service through reflection instead of reading
 * preferences, and the class holds no state besides DEBUG.
 */
package com.velvavex.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.velvavex.core.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 锁屏设置
 *
 */
public class AppSettings {

	/**
	 * The debug switch: debug server paths and short cache periods, the debug menu, rotation and
	 * no widget page cap. In this class, hasNavigationBar then skips its query and answers true.
	 */
	public static boolean DEBUG = false;

	/**
	 * 启动开关
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isLockscreenEnabled(Context ctx) {
		// All settings share the "config" preferences file opened with MODE_MULTI_PROCESS. A new
		// accessor must use the same file name, or its value lands in a separate store.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(
				"enable_lockscreen", true);
	}

	/**
	 * 设置是否启用
	 *
	 * @param ctx
	 * @param enable
	 */
	public static void setLockscreenEnabled(Context ctx, boolean enable) {
		// commit() writes to disk before it returns, so a process that opens the file afterwards
		// with MODE_MULTI_PROCESS reloads and sees the new value; every setter in this class
		// follows the same open, put, commit sequence.
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("enable_lockscreen", enable);
		editor.commit();
	}

	/**
	 * 左右滑动切换锁屏
	 *
	 * @param ctx
	 * @param swipe
	 */
	public static void setSwipePages(Context ctx, boolean swipe) {
		// The chained edit().put().commit() form has the same effect as the longer open, edit,
		// put, commit sequence used by the other setters.
		ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).edit()
				.putBoolean("swipe_pages", swipe).commit();
	}

	/**
	 * 是否滑动翻页
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isSwipePages(Context ctx) {
		// Defaults to true, so page swiping is on until it is explicitly stored as false; the two
		// direction flags below default to true as well.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean("swipe_pages",
				true);
	}

	/**
	 * 是否向左划
	 *
	 * @param ctx
	 */
	public static void setLeftSwipe(Context ctx, boolean left) {
		ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).edit()
				.putBoolean("left_swipe", left).commit();
	}

	/**
	 * 是否向左划
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isLeftSwipe(Context ctx) {
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean("left_swipe",
				true);
	}

	/**
	 * 是否开启左划解锁
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean canSwipeLeft(Context ctx) {
		// The master swipe flag gates the direction flag, so turning swipe_pages off disables left
		// swiping even when left_swipe is still stored true; with nothing stored, all three
		// defaults are true and this returns true.
		return isSwipePages(ctx) && isLeftSwipe(ctx);
	}

	/**
	 * 是否向右划
	 *
	 * @param ctx
	 */
	public static void setRightSwipe(Context ctx, boolean right) {
		ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).edit()
				.putBoolean("right_swipe", right).commit();
	}

	/**
	 * 是否向右划
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isRightSwipe(Context ctx) {
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean("right_swipe",
				true);
	}

	/**
	 * 是否开启右划解锁
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean canSwipeRight(Context ctx) {
		// Mirrors canSwipeLeft: right swiping needs both swipe_pages and right_swipe to be true.
		return isSwipePages(ctx) && isRightSwipe(ctx);
	}

	/**
	 * 是否有侧滑解锁
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean canSwipeEither(Context ctx) {
		// Example: swipe_pages true, left false, right true gives true; swipe_pages false gives
		// false whatever the two direction flags hold.
		return isSwipePages(ctx) && (isLeftSwipe(ctx) || isRightSwipe(ctx));
	}

	/**
	 * 设置优先启动的桌面
	 *
	 * @param ctx
	 * @param packageName
	 */
	public static void setPreferredLauncher(Context ctx, String packageName,
			String className) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		// Package and class are written in one commit so the pair cannot be left half updated by
		// this method.
		editor.putString("preferred_launcher_pkg", packageName);
		editor.putString("preferred_launcher_class", className);
		editor.commit();
	}

	/**
	 * 获取优先启动的桌面
	 *
	 * @param ctx
	 * @return
	 */
	public static ComponentName getPreferredLauncher(Context ctx) {
		SharedPreferences ref = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);

		// A launcher that was never set reads back as empty strings, so the result is never null;
		// an unset preference shows up as a ComponentName whose package name is empty.
		String packageName = ref.getString("preferred_launcher_pkg", "");
		String className = ref.getString("preferred_launcher_class", "");

		return new ComponentName(packageName, className);
	}

	/**
	 * 锁屏壁纸
	 *
	 * @param ctx
	 */
	public static int getLockscreenWallpaper(Context ctx) {
		// Defaults to 1 when no wallpaper has been chosen yet.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getInt(
				"lockscreen_wallpaper", 1);
	}

	/**
	 * 锁屏壁纸
	 *
	 * @param ctx
	 */
	public static void setLockscreenWallpaper(Context ctx, int wallpaper) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putInt("lockscreen_wallpaper", wallpaper);
		editor.commit();
	}

	/**
	 * 自定义壁纸名称
	 *
	 * @param ctx
	 * @param name
	 */
	public static void setCustomWallpaperName(Context ctx, String name) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putString("custom_wallpaper_name", name);
		editor.commit();
	}

	/**
	 * 自定义壁纸名称
	 *
	 * @param ctx
	 * @return
	 */
	public static String getCustomWallpaperName(Context ctx) {
		// Defaults to an empty string when no custom wallpaper name has been stored.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getString(
				"custom_wallpaper_name", "");
	}

    /**
     * 设置禁止系统锁屏
     * @param ctx
     * @param disable
     */
    public static void setForceDisableSystemLocker(Context ctx, boolean disable) {
        SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        Editor editor = prefs.edit();

        editor.putBoolean("force_disable_system_locker", disable);
        editor.commit();
    }

    /**
     * 获取是否禁止系统锁屏
     * @param ctx
     * @return
     */
    public static boolean isForceDisableSystemLocker(Context ctx) {
        // Defaults to true, so the system lock is treated as force-disabled until this is stored
        // as false.
        return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(
                "force_disable_system_locker", true);
    }
	/***
	 * 设置锁屏界面音乐控制显示模式
	 *
	 * @param ctx
	 * @param flag
	 */
	public static void setMusicControlMode(Context ctx, int flag) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putInt("music_control_mode", flag);
		editor.commit();
	}

	/**
	 * 获取锁屏界面音乐控制显示模式
	 *
	 * @param ctx
	 * @return
	 */
	public static int getMusicControlMode(Context ctx) {
		// Defaults to 0 when no music control mode has been stored.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getInt(
				"music_control_mode", 0);
	}

	/**
	 * 获取系统版本号
	 *
	 * @return
	 */
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The lock mode; 0 is the normal lock. Nothing sets another mode.
	 */
	public static int getLockMode(Context ctx) {
		return 0;
	}

	/**
	 * Whether the black lock screen is used; nothing turns it on.
	 */
	public static boolean isBlackLockEnabled(Context ctx) {
		return false;
	}

	/**
	 * 设置界面超时时间
	 *
	 * @param ctx
	 */
	public static void setScreenTimeOut(Context ctx, int time) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putInt("screen_time_out", time);
		editor.commit();
	}

	/**
	 * 获取超时时间设置
	 *
	 * @param ctx
	 * @return 单位：S,0表示不开启
	 */
	public static int getScreenTimeOut(Context ctx) {
		// The stored value is in seconds; ScreenTimeOutTimer multiplies it by 1000 for its delay
		// and arms nothing when it is 0 or negative, so the default of 0 leaves the auto-off timer
		// unarmed.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getInt("screen_time_out",
				0);
	}

	/**
	 * Whether the lock service keeps a foreground notification so the system does not stop it.
	 * On by default.
	 */
	public static boolean isKeepAlive(Context ctx) {
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean("keep_alive", true);
	}

	public static void setKeepAlive(Context ctx, boolean alive) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("keep_alive", alive);
		// Uses the same key, keep_alive, that isKeepAlive reads with a default of true.
		editor.commit();
	}

	/**
	 * 上滑后显示状态栏
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isSwipeShowStatusbar(Context ctx) {
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(
				"swipe_show_statusbar", true);
	}

	/**
	 * 设置上滑后显示状态栏
	 *
	 * @param ctx
	 */
	public static void setSwipeShowStatusbar(Context ctx, boolean show) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("swipe_show_statusbar", show);
		editor.commit();
	}

	/**
	 * 是否禁用底部导航栏
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isDisableNavBar(Context ctx) {
		// Defaults to false, so the navigation bar is not disabled unless this has been stored.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(
				"disable_nav_bar", false);
	}

	/**
	 * 设置底部导航栏禁用
	 *
	 * @param ctx
	 */
	public static void setDisableNavBar(Context ctx, boolean disable) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("disable_nav_bar", disable);
		editor.commit();
	}

	/**
	 * 是否隐藏底部导航栏
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isHideNavBar(Context ctx) {
		// Defaults to false, like disable_nav_bar, but it is kept under a separate key, so hiding
		// and disabling are two independent switches.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean("hide_nav_bar",
				false);
	}

	/**
	 * 设置底部导航栏隐藏
	 *
	 * @param ctx
	 */
	public static void setHideNavBar(Context ctx, boolean disable) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("hide_nav_bar", disable);
		editor.commit();
	}

	/**
	 * 是否使用半透明任务栏
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isUseTransparentStatusBar(Context ctx) {
		// Defaults to true, so the translucent status bar is used until it is turned off.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(
				"use_transparent_status_bar", true);
	}

	/**
	 * 使用半透明任务栏
	 *
	 * @param ctx
	 * @param enable
	 */
	public static void setUseTransparentStatusBar(Context ctx, boolean enable) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("use_transparent_status_bar", enable);
		editor.commit();
	}

	/**
	 * 状态栏显示运营商
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isStatusBarShowCarrier(Context ctx) {
		// Defaults to false: the carrier is not shown in the status bar unless this is enabled.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(
				"status_bar_show_carrier", false);
	}

	/**
	 * 状态栏显示运营商
	 *
	 * @param ctx
	 */
	public static void setStatusBarShowCarrier(Context ctx, boolean enable) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("status_bar_show_carrier", enable);
		editor.commit();
	}

	/**
	 * 电量百分比
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isStatusBarShowPercentage(Context ctx) {
		// Defaults to true: the battery percentage is shown unless this is turned off.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(
				"status_bar_show_percentage", true);
	}

	/**
	 * 电量百分比
	 *
	 * @param ctx
	 */
	public static void setStatusBarShowPercentage(Context ctx, boolean enable) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("status_bar_show_percentage", enable);
		editor.commit();
	}

	/**
	 * 判断是否有底部导航栏
	 *
	 * @return
	 */
	public static boolean hasNavigationBar() {
		// With DEBUG set, the reflective query is skipped entirely and the method falls through to
		// return true.
		if (!DEBUG) {
			try {
				// ServiceManager.getService is static, so Method.invoke ignores the receiver
				// object passed here; the call returns the binder registered under the name
				// "window".
				Class c = Class.forName("android.os.ServiceManager");
				Method m = c.getMethod("getService", String.class);
				Object o = new Object();
				Object iWindowManager = m.invoke(o, "window");

				// IWindowManager.Stub.asInterface is also static; it turns the raw binder into an
				// IWindowManager object that the next step can call methods on.
				c = Class.forName("android.view.IWindowManager$Stub");
				m = c.getMethod("asInterface", IBinder.class);
				o = new Object();
				Object windowManager = m.invoke(o, iWindowManager);

				c = Class.forName("android.view.IWindowManager");
				m = c.getMethod("hasNavigationBar");
				// The Boolean returned by invoke is unboxed to the primitive result.
				return (boolean) m.invoke(windowManager);
			} catch (ClassNotFoundException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (Exception e) {
			}

			// Reached when any step of the reflective chain throws; the final catch of Exception
			// takes anything the specific catches miss, so every failure reports no navigation
			// bar.
			return false;
		}
		// Reached only when DEBUG is true, with no query made.
		return true;
	}

	/**
	 * 是否启用安全锁
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isSecurityEnabled(Context ctx) {
		// Type 0 means no security lock; any other stored value, including one that
		// getSecurityTypeName has no label for, counts as enabled.
		return getSecurityType(ctx) != 0;
	}

	/**
	 * 获取安全锁名称
	 *
	 * @param ctx
	 * @return
	 */
	public static String getSecurityTypeName(Context ctx) {
		String name = "";

		// Types 0, 1 and 2 map to the none, pattern and PIN strings; any other value leaves the
		// name as an empty string.
		switch (getSecurityType(ctx)) {
			case 0:
				name = ctx.getString(R.string.security_none);
				break;
			case 1:
				name = ctx.getString(R.string.security_pattern);
				break;
			case 2:
				name = ctx.getString(R.string.security_pin);
				break;
		}

		return name;
	}

	/**
	 * 获取安全锁类型
	 *
	 * @param ctx
	 * @return
	 */
	public static int getSecurityType(Context ctx) {
		// Defaults to 0, so a fresh install reads as having no security lock.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getInt("security_type", 0);
	}

	/**
	 * 设置安全锁类型
	 *
	 * @param ctx
	 */
	public static void setSecurityType(Context ctx, int type) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putInt("security_type", type);
		editor.commit();
	}

	/**
	 * 是否开启安全加强
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isSecurityEnhance(Context ctx) {
		// Defaults to true, so security enhancement is on unless it is turned off.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(
				"security_enhance", true);
	}

	/**
	 * 设置安全加强
	 *
	 * @param ctx
	 */
	public static void setSecurityEnhance(Context ctx, boolean enhance) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("security_enhance", enhance);
		editor.commit();
	}

	/**
	 * 音乐控制小部件
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isMusicWidgetEnable(Context ctx) {
		// Defaults to true: the music control widget is enabled unless it has been turned off.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(
				"music_widget_enable", true);
	}

	/**
	 * 设置音乐控制小部件
	 *
	 * @param ctx
	 */
	public static void setMusicWidgetEnable(Context ctx, boolean enable) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("music_widget_enable", enable);
		editor.commit();
	}

	/**
	 * 获取音乐控制小部件类型
	 *
	 * @param ctx
	 * @return
	 */
	public static int getMusicWidgetType(Context ctx) {
		// Defaults to 1 when no widget type has been stored.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getInt(
				"music_widget_type", 1);
	}

	/**
	 * 设置音乐控制小部件类型
	 *
	 * @param ctx
	 * @param type
	 */
	public static void setMusicWidgetType(Context ctx, int type) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putInt("music_widget_type", type);
		editor.commit();
	}

	public static int getMusicAppWidgetId(Context ctx) {
		// Defaults to 0 when no app widget id has been stored.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getInt(
				"music_appwidget_id", 0);
	}

	public static void setMusicAppWidgetId(Context ctx, int id) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putInt("music_appwidget_id", id);
		editor.commit();
	}

	/**
	 * 获取通知消息显示类型
	 *
	 * @param ctx
	 * @return
	 */
	public static int getSecurityNotificationType(Context ctx) {
		// Defaults to 1 when no notification display type has been stored.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getInt(
				"security_notification_type", 1);
	}

	// 设置通知消息显示类型
	public static void setSecurityNotificationType(Context ctx, int type) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putInt("security_notification_type", type);
		editor.commit();
	}

	// 是否显示所有应用的通知消息
	public static boolean isShowAllAppNotification(Context ctx) {
		// Defaults to true, so notifications from every app are shown until this is turned off.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(
				"show_all_app_notification", true);
	}

	public static void setShowAllAppNotification(Context ctx, boolean show) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("show_all_app_notification", show);
		editor.commit();
	}

	// 获取通知消息显示白名单
	public static String getNotificationPackages(Context ctx) {
		// The built-in list is used only while the key has never been written; once add or remove
		// stores a string, that string replaces the built-in list entirely. Entries are separated
		// by commas, with no spaces.
		return ctx
				.getSharedPreferences("config", Context.MODE_MULTI_PROCESS)
				.getString(
						"notification_packages",
						"com.android.mms,com.tencent.mobileqq,com.tencent.mm,com.tencent.androidqqmail,com.tencent.news,com.imomo.momo,com.sina.weibo,com.waze,com.google.android.gm"
								+ ",com.google.android.youtube,com.google.android.apps.messaging,com.android.vending,com.facebook.katana"
								+ ",com.facebook.orca,com.skype.raider,jp.naver.line.android,com.whatsapp,com.android.email");
	}

	// 添加白名单
	public static void addNotificationPackage(Context ctx, String packageName) {
		boolean contains = false;
		String whitelist = getNotificationPackages(ctx);
		// Entries are compared whole, as exact strings, so "a.b" does not match "a.bc"; the loop
		// scans every entry and does not stop at the first match.
		String[] packageNames = whitelist.split(",");

		for (String pkgname : packageNames) {
			if (pkgname.equals(packageName))
				contains = true;
		}

		// Writing only when the name is absent keeps this method from appending a duplicate entry.
		if (contains == false) {
			SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
			Editor editor = prefs.edit();

			// An empty list takes the name alone, so no leading comma is stored; otherwise the
			// name is appended at the end, e.g. "a,b" plus "c" becomes "a,b,c".
			if (TextUtils.isEmpty(whitelist))
				whitelist = packageName;
			else
				whitelist = whitelist + "," + packageName;

			// On the first add after a fresh install, the stored string is the built-in default
			// list plus the new name, because whitelist came from the getter's default.
			editor.putString("notification_packages", whitelist);
			editor.commit();
		}
	}

	// 移除白名单
	public static void removeNotificationPackage(Context ctx, String packageName) {
		boolean contains = false;
		String whitelist = getNotificationPackages(ctx);
		String[] packageNames = whitelist.split(",");

		for (String pkgname : packageNames) {
			if (pkgname.equals(packageName))
				contains = true;
		}

		// Nothing is written when the name is absent, so removing an unknown package leaves the
		// stored value untouched.
		if (contains == true) {
			SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
			Editor editor = prefs.edit();

			// Keeps every other entry whole, in order. E.g. removing "c" from "a,b,c" leaves "a,b".
			ArrayList<String> kept = new ArrayList<String>();
			for (String pkgname : packageNames) {
				if (!pkgname.equals(packageName))
					kept.add(pkgname);
			}
			// Removing the only entry joins an empty list into "", which is then stored, so later
			// reads return an empty whitelist rather than the built-in default.
			whitelist = TextUtils.join(",", kept);

			editor.putString("notification_packages", whitelist);
			editor.commit();
		}
	}

	/**
	 * 白名单是否包括
	 *
	 * @param ctx
	 * @param pkgName
	 * @return
	 */
	public static boolean isNotificationPackage(Context ctx, String pkgName) {
		String whitelist = getNotificationPackages(ctx);

		// Reads the whitelist, falling back to the built-in default, and then applies the same
		// exact-entry match that add and remove use.
		return containsPackage(whitelist, pkgName);
	}

	/**
	 * 白名单是否包括
	 *
	 * @param whitelist
	 * @param pkgName
	 * @return
	 */
	public static boolean containsPackage(String whitelist, String pkgName) {
		boolean contains = false;
		// Example: containsPackage("x.a,x.b", "x.b") is true, while looking up "x" in the same
		// list is false, because only whole entries match.
		String[] packageNames = whitelist.split(",");

		for (String packageName : packageNames) {
			if (packageName.equals(pkgName))
				contains = true;
		}

		return contains;
	}

	/**
	 * 是否显示应用的消息通知
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isShowAppNotification(Context ctx) {
		// Defaults to false, so app notifications are not shown unless this is enabled.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(
				"show_app_notification", false);
	}

	/**
	 * 设置应用的消息通知显示
	 *
	 * @param ctx
	 * @param show
	 */
	public static void setShowAppNotification(Context ctx, boolean show) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("show_app_notification", show);
		editor.commit();
	}

	/**
	 * 是否显示短信或来电消息
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isShowMmsCallNotification(Context ctx) {
		// Defaults to true: SMS and call notifications are shown unless this is turned off.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(
				"show_mms_call_notification", true);
	}

	// 设置短信和来电显示
	public static void setShowMmsCallNotification(Context ctx, boolean show) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("show_mms_call_notification", show);
		editor.commit();
	}

	/**
	 * 双击熄屏
	 *
	 * @param ctx
	 * @param doubleTap
	 */
	public static void setDoubleTap(Context ctx, boolean doubleTap) {
		SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();

		editor.putBoolean("double_tap", doubleTap);
		editor.commit();
	}

	/**
	 * 是否双击熄屏
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isDoubleTap(Context ctx) {
		// Defaults to false, so double tap to turn off the screen is off until it is enabled.
		return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean("double_tap",
				false);
	}
}
