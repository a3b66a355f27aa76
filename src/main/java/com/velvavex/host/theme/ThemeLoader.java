/*
 * Loads a theme package's lockscreen class into the host process and instantiates it. For each
 * theme package, static maps shared by all loaders keep two entries. One is a PathClassLoader over
 * the package's APK whose parent is the host's class loader. The other is a package context whose
 * internal package record is patched by reflection to use that loader and the host's Application.
 * The constructor fills these in at once, and load then creates the lockscreen through its
 * (Context, Context) constructor, passing the host context and then the theme context.
 */
package com.velvavex.host.theme;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.velvavex.core.sdk.Lockscreen;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class ThemeLoader {
	
	private static HashMap<String, ClassLoader> classLoaders = new HashMap<String, ClassLoader>();
	private static HashMap<String, Context> contexts = new HashMap<String, Context>();
	
	private final ThemeInfo info;
	private ClassLoader classLoader;
	private Context context;
	private Context themeContext;
	
	private Resources resources;
	private Lockscreen lockscreen;

	public ThemeLoader(Context context, ThemeInfo theme) {
		this(context, theme, null);
	}
	
	public ThemeLoader(Context context, ThemeInfo theme, Resources resources) {
		this.context = context;
		this.info = theme;
		this.resources = resources;
		loadTheme();
	}
	
	private void loadTheme() {
		// The class loader must be ready before the theme context is built, because initContext
		// installs it into that context.
		classLoader = classLoaders.get(info.packageName);
		if (classLoader == null) {
			String sourceDir = sourceDir();
			// An uninstalled theme has no source: the class loader stays null and load() gives null.
			if (sourceDir != null) {
				// With the host loader as parent, classes such as Lockscreen resolve to the host's
				// copy first, which lets the cast in createLockscreen succeed.
				classLoader = new PathClassLoader(sourceDir, nativeLibraryDir(), context.getClassLoader());
				classLoaders.put(info.packageName, classLoader);
			}
		}

		themeContext = contexts.get(info.packageName);
		if (themeContext == null) {
			// createThemeContext returns null for a missing package. That null is stored but reads
			// back as absent, so a later loader tries again.
			themeContext = createThemeContext();
			initContext(themeContext);
			contexts.put(info.packageName, themeContext);
		}
	}

	/**
	 * Does nothing once a lockscreen exists or when there is no class loader, so it builds at most
	 * one object per loader. Any failure is logged and leaves lockscreen null.
	 */
	private void createLockscreen() {
		if (lockscreen == null && classLoader != null) {
			Class<?> lockscreenClass = null;
			try {
				lockscreenClass = classLoader.loadClass(info.lockscreenClass);
			} catch (ClassNotFoundException e) {
                android.util.Log.e("Theme", android.util.Log.getStackTraceString(e));
			}
			if (lockscreenClass != null) {
				android.util.Log.i("lockscreen", "Lockscreen: cl = " + lockscreenClass.getClassLoader() + " @" + lockscreenClass.getClassLoader().hashCode());
				try {
					Constructor<?> constructor = lockscreenClass.getConstructor(
							Context.class, Context.class);
					// The theme class must expose a public constructor that takes the host context
					// first and the theme context second.
					lockscreen = (Lockscreen) constructor.newInstance(context, themeContext);
				} catch (NoSuchMethodException e) {
                    android.util.Log.e("Theme", android.util.Log.getStackTraceString(e));
				} catch (InstantiationException e) {
                    android.util.Log.e("Theme", android.util.Log.getStackTraceString(e));
				} catch (IllegalAccessException e) {
                    android.util.Log.e("Theme", android.util.Log.getStackTraceString(e));
				} catch (IllegalArgumentException e) {
                    android.util.Log.e("Theme", android.util.Log.getStackTraceString(e));
				} catch (InvocationTargetException e) {
                    android.util.Log.e("Theme", android.util.Log.getStackTraceString(e));
				}
			}
		}
	}

	/**
	 * Returns the same object on repeated calls, or null if the theme could not be loaded.
	 */
	public Lockscreen load() {
		createLockscreen();
		return lockscreen;
	}

	/** Forgets the themes' class loaders and contexts, so the next load reads each theme anew. */
	public static void clearCache() {
		classLoaders.clear();
		contexts.clear();
	}

	private String themePackage() {
		return info.packageName;
	}

	private String sourceDir() {
		return sourceDirOf(themePackage());
	}

	/**
	 * Null when the package is not installed, in which case PathClassLoader gets no native library
	 * path.
	 */
	private String nativeLibraryDir() {
		ApplicationInfo info = null;
		try {
			info = context.getPackageManager().getApplicationInfo(
					themePackage(), 0);
		} catch (PackageManager.NameNotFoundException e) {
            android.util.Log.i("lockscreen", android.util.Log.getStackTraceString(e));
		}
		return info != null ? info.nativeLibraryDir : null;
	}

	/**
	 * Null when the package is not installed, which stops loadTheme from creating a class loader.
	 */
	private String sourceDirOf(String packageName) {
		ApplicationInfo info = null;
		try {
			info = context.getPackageManager().getApplicationInfo(packageName,
					0);
		} catch (PackageManager.NameNotFoundException e) {
            android.util.Log.i("lockscreen", android.util.Log.getStackTraceString(e));
		}
		return info != null ? info.sourceDir : null;
	}
	
	private Context createThemeContext() {
		Context context = null;
		try {
			// CONTEXT_INCLUDE_CODE lets the context load the package's code, and
			// CONTEXT_IGNORE_SECURITY allows that even for a package that does not share the
			// host's user id.
			context = this.context.createPackageContext(themePackage(), Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return context;
	}

	/**
	 * Points the theme context's package record at the shared class loader and records the host
	 * Application in it. Each step logs and carries on if it fails.
	 */
	private void initContext(Context context) {
        android.util.Log.i("lockscreen", "initContext, context = " + context);
		Object packageInfo = getPackageInfo(context);
        android.util.Log.i("lockscreen", "mPackageInfo = " + packageInfo);
		setClassLoader(packageInfo, classLoader);
		setApplication(packageInfo, (Application)this.context.getApplicationContext());
	}
	
	/**
	 * Reads the mPackageInfo field of android.app.ContextImpl. Returns null if the context is null
	 * or not a ContextImpl, if the field is absent, or if access fails.
	 */
	private Object getPackageInfo(Context context) {
		Object packageInfo = null;
		do {
			try {
				Field field = Class.forName("android.app.ContextImpl").getDeclaredField(
						"mPackageInfo");
				field.setAccessible(true);
				packageInfo = field.get(context);
			} catch (Exception e) {
                android.util.Log.e("lockscreen", android.util.Log.getStackTraceString(e));
			}
		} while (false);
		return packageInfo;
	}
	
	/**
	 * Writes mClassLoader of android.app.LoadedApk; failures, including a null record, are logged
	 * and ignored.
	 */
	private void setClassLoader(Object LoadedApk, ClassLoader classLoader) {
        android.util.Log.i("lockscreen", "setClassLoader, LoadedApk = " + LoadedApk + ", classLoader = " + classLoader);
		do {
			try {
				Field field = Class.forName("android.app.LoadedApk").getDeclaredField("mClassLoader");
				field.setAccessible(true);
				field.set(LoadedApk, classLoader);
			} catch (Exception e) {
                android.util.Log.e("lockscreen", android.util.Log.getStackTraceString(e));
			}
		} while (false);
	}
	
	/**
	 * Writes mApplication of android.app.LoadedApk with the host Application; failures, including
	 * a null record, are logged and ignored.
	 */
	private void setApplication(Object LoadedApk, Application app) {do {
        try {
            Field field = Class.forName("android.app.LoadedApk").getDeclaredField("mApplication");
            field.setAccessible(true);
            field.set(LoadedApk, app);
        } catch (Exception e) {
            android.util.Log.e("lockscreen", android.util.Log.getStackTraceString(e));
        }
    } while (false);
	}
}
