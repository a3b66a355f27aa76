/*
 * Lets an app capture the screen and change the status bar through a helper process started under
 * su. The app side (requestRoot) launches this class's main through app_process in the root
 * process, passing the app's uid. main registers an IRootService binder named rootservice, and the
 * app's static methods then look it up and call into it. The two processes share no memory and
 * coordinate through two one-byte flag files: exit stops the root loop, and root_granted tells the
 * app that registration succeeded. captureScreen asks the root side for a raw frame, then rotates
 * and crops it on the app side.
 */
package com.velvavex.core.sdk.root;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.KeyguardController2;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.LogUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RootService {
	/**
	 * Set by requestRoot and read later by restartRunnable, so requestRoot must run before the
	 * restart logic touches it.
	 */
	private static Context context;
	private static Handler handler;
	/**
	 * One binder for the life of the app process, sent with every status bar request so the status
	 * bar service can tie successive disable calls to the same caller.
	 */
	private static final IBinder token = new Binder();
	/** The app's uid, handed to the root process on its command line; only it may call in. */
	private static int appUid = -1;

	/**
	 * Runs on binder threads in the root process. Until main parses args[0], appUid stays -1, so
	 * every incoming call is refused.
	 */
	private static void checkCaller() {
		if (Binder.getCallingUid() != appUid) {
			throw new SecurityException("rootservice: uid " + Binder.getCallingUid());
		}
	}
	
	private static void registerService(String name, IBinder service) {
		try {
			Class<?> c = Class.forName("android.os.ServiceManager");
			Method addService = c.getDeclaredMethod("addService", String.class, IBinder.class);
			addService.invoke(null, name, service);
		} catch (Exception e) {
			LogUtil.i("", "Exception", e);
		}
	}
	
	/**
	 * A missing service yields a null binder, and the generated asInterface returns null for that,
	 * so callers only need to test for null.
	 */
	private static IRootService lookupService(String name) {
		IRootService service = null;
		try {
			Class<?> c = Class.forName("android.os.ServiceManager");
			Method getService = c.getDeclaredMethod("getService", String.class);
			IBinder binder = (IBinder) getService.invoke(null, name);
			if (binder == null) {
				LogUtil.i("screenshot", "service not registered");
			}
			service = IRootService.Stub.asInterface(binder);
		} catch (Exception e) {
			LogUtil.i("", "Exception", e);
			LogUtil.i("screenshot", "service not registered");
		}
		
		return service;
	}
	
	/**
	 * Entry point of the root process. It sets the exit flag and waits 500 ms so that an older
	 * instance, which polls every 200 ms, sees the flag and quits. Only then does it clear the
	 * flag for its own loop. A missing or non-numeric args[0] throws before anything is
	 * registered.
	 */
	public static void main(String args[]) {
		setExitFlag(true);
		try {
			Thread.sleep(500);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		setExitFlag(false);
		appUid = Integer.parseInt(args[0]);
		registerService("rootservice", new IRootService.Stub() {
			@Override
			public Bitmap takeScreenshot(int width, int height, int minLayer, int maxLayer) throws RemoteException {
				checkCaller();
				LogUtil.i("IScreenshot.Stub", "takeScreenshot, w = " + width + ", h = " + height + ", min = " + minLayer + ", max = " + maxLayer + " " + SystemClock.uptimeMillis());
				return takeScreenshotWithFallback(width, height, minLayer, maxLayer);
			}

			@Override
			public void exit() throws RemoteException {
				checkCaller();
				LogUtil.i("IScreenshot.Stub", "exit");
				System.exit(0);
			}

			@Override
			public void disableStatusBar(int flag, IBinder token, String pkgName) throws RemoteException {
				checkCaller();
				callStatusBarDisable(flag, token, pkgName);
			}
		});
		
		// If registration silently failed, it quits here and root_granted stays false, so the app
		// side will not relaunch.
		if (lookupService("rootservice") == null) {
			System.exit(0);
		}
		
		// The app's launcher thread checks this flag only after this process exits. It is how the
		// launcher learns that a start succeeded.
		setRootGranted(true);
		
		// The main thread just sleeps here so the process stays up until some process writes 1
		// into the exit file.
		while (!isExitFlagSet()) {
			try {
				Thread.sleep(200);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		LogUtil.i("screenshot", "exit screenshot service");
	}
	
	/**
	 * Writes exactly one byte and truncates any previous content. Failures are only printed, so a
	 * failed write leaves the old flag value in effect.
	 */
	private static void setExitFlag(boolean exit) {
		FileOutputStream out = null;
		try {
			File file = new File("/data/data/com.velvavex.core/exit");
			out = new FileOutputStream(file);
			out.write(exit ? 1 : 0);
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A missing file, a read error, or an empty file (read returns -1) all count as not set.
	 */
	private static boolean isExitFlagSet() {
		FileInputStream input = null;
		boolean exit = false;
		try {
			File file = new File("/data/data/com.velvavex.core/exit");
			input = new FileInputStream(file);
			exit = input.read() == 1;
		} catch (Exception e) {
			
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return exit;
	}
	
	/**
	 * Shares the single-byte format of the exit flag. Both processes must be able to reach this
	 * path for the handshake to work.
	 */
	private static void setRootGranted(boolean granted) {
		FileOutputStream out = null;
		try {
			File file = new File("/data/data/com.velvavex.core/root_granted");
			out = new FileOutputStream(file);
			out.write(granted ? 1 : 0);
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Any failure reads as not granted, so a failed start is never retried.
	 */
	private static boolean isRootGranted() {
		FileInputStream input = null;
		boolean granted = false;
		try {
			File file = new File("/data/data/com.velvavex.core/root_granted");
			input = new FileInputStream(file);
			granted = input.read() == 1;
		} catch (Exception e) {
			
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return granted;
	}
	
	/**
	 * App side: makes a binder call into the root process. Any remote failure or refusal is
	 * reduced to null.
	 */
	private static Bitmap requestScreenshot(int width, int height, int minLayer, int maxLayer) {
		Bitmap bitmap = null;
		LogUtil.i("screenshot", "start takeScreenshot " + SystemClock.uptimeMillis());
		IRootService service = lookupService("rootservice");
		if (service != null) {
			try {
				bitmap = service.takeScreenshot(width, height, minLayer, maxLayer);
				LogUtil.i("screenshot", "end takeScreenshot " + SystemClock.uptimeMillis());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Root side: picks the hidden capture API by SDK level, where API 17 and below use Surface, 18
	 * to 20 use the four-int SurfaceControl form, and later levels use the seven-argument form.
	 * Every reflection failure is logged and falls through to the null check.
	 */
	private static Bitmap takeScreenshotWithFallback(int width, int height, int minLayer, int maxLayer) {
		Bitmap bitmap = null;
		LogUtil.i("screenshot", "start screenShotFallback " + SystemClock.uptimeMillis());
		if (AppSettings.getSdkVersion() <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Method method = Surface.class.getDeclaredMethod("screenshot", new Class[] {int.class, int.class, int.class, int.class});
				bitmap = (Bitmap) method.invoke(Surface.class, width, height, minLayer, maxLayer);
			} catch (NoSuchMethodException e) {
				LogUtil.i("", "", e);
			} catch (IllegalArgumentException e) {
				LogUtil.i("", "", e);
			} catch (IllegalAccessException e) {
				LogUtil.i("", "", e);
			} catch (InvocationTargetException e) {
				LogUtil.i("", "", e);
			}
		} else if (AppSettings.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
			try {
				Class<?> c = Class.forName("android.view.SurfaceControl");
				Method method = c.getDeclaredMethod("screenshot", new Class[] {int.class, int.class, int.class, int.class});
				bitmap = (Bitmap) method.invoke(c, width, height, minLayer, maxLayer);
			} catch (NoSuchMethodException e) {
				LogUtil.i("", "", e);
			} catch (IllegalArgumentException e) {
				LogUtil.i("", "", e);
			} catch (IllegalAccessException e) {
				LogUtil.i("", "", e);
			} catch (InvocationTargetException e) {
				LogUtil.i("", "", e);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// screenshot(Rect sourceCrop, int width, int height, int minLayer, int maxLayer, boolean useIdentityTransform, int rotation)
			try {
				Class<?> c = Class.forName("android.view.SurfaceControl");
				Method method = c.getDeclaredMethod("screenshot", new Class[] {Rect.class, int.class, int.class, int.class, int.class, boolean.class, int.class});
				// An empty source crop together with identity transform false and rotation 0 is
				// passed for the whole screen at the requested size.
				Rect rect = new Rect();
				bitmap = (Bitmap) method.invoke(c, rect, width, height, minLayer, maxLayer, false, 0);
			} catch (NoSuchMethodException e) {
				LogUtil.i("", "", e);
			} catch (IllegalArgumentException e) {
				LogUtil.i("", "", e);
			} catch (IllegalAccessException e) {
				LogUtil.i("", "", e);
			} catch (InvocationTargetException e) {
				LogUtil.i("", "", e);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// A zero-sized bitmap is treated the same as no bitmap, so callers only need to test for
		// null.
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			bitmap = null;
		} else {
			LogUtil.i("screenshot", "start screenShotFallback " + SystemClock.uptimeMillis());
		}
		
		return bitmap;
	}
	
	/**
	 * Reaches the system status bar service through reflection and calls disable(flag, token,
	 * pkgName) on the caller's behalf. If the service is missing, it only logs.
	 */
	private static void callStatusBarDisable(int flag, IBinder token, String pkgName) {
		try {
			Class<?> c = Class.forName("android.os.ServiceManager");
			Method getService = c.getDeclaredMethod("getService", String.class);
			IBinder binder = (IBinder) getService.invoke(null, "statusbar");
			if (binder == null) {
				LogUtil.i("screenshot", "service not registered");
			} else {
				c = Class.forName("com.android.internal.statusbar.IStatusBarService$Stub");
				Method asInterface = c.getDeclaredMethod("asInterface", IBinder.class);
				Object service = asInterface.invoke(null, binder);
				if (service != null) {
					c = Class.forName("com.android.internal.statusbar.IStatusBarService");
					Method disable = c.getMethod("disable", int.class, IBinder.class, String.class);
					disable.invoke(service, flag, token, pkgName);
					LogUtil.i("Screenshot", "disable ===========================> flag = " + flag);
				}
			}
		} catch (Exception e) {
			LogUtil.i("", "Exception", e);
		}
	}
	
	/**
	 * If getRealSize cannot be called, the point keeps whatever it held before. In captureScreen
	 * that means the plain display size is used.
	 */
	private static void readRealDisplaySize(Display display, Point point){
		try{
			Class<?> displayClass = Class.forName("android.view.Display");
			Method getRealSize = displayClass.getMethod("getRealSize", Point.class);
			getRealSize.invoke(display, point);
		}catch(Exception ex){
			//No access to real size, ignore
		}
	}
	
	private static void readDisplaySize(Display display, Point point){
		display.getSize(point);
	}
	
	/**
	 * Maps display-space bounds onto the bitmap, multiplying before dividing to keep integer
	 * precision. For example, a 1080x1920 bitmap, an app area of 1080x1794, a real size of
	 * 1080x1920 and a status bar of 72 give Rect(0, 72, 1080, 1794). A real height or width of 0
	 * would throw ArithmeticException.
	 */
	private static Rect computeCropRect(int bitmapWidth, int bitmapHeight, int oldWidth, int oldHeight, int realWidth, int realHeight, int statusBarHeight) {
		return new Rect(0, bitmapHeight * statusBarHeight / realHeight, bitmapWidth * oldWidth / realWidth, bitmapHeight * oldHeight / realHeight);
	}
	
	private static Bitmap captureScreen(Context context, int width, int height) {
		Bitmap bitmap = null;
		/* if width, height is 0, then do not modify the bitmap */
		
		//To capture screenshot like system, we must know display orientation, to do this:
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Without a window manager there is nothing to size against, so it returns null instead of
		// capturing.
		if (wm == null) {
			return null;
		}
		Point displaySize = new Point();
		readDisplaySize(wm.getDefaultDisplay(), displaySize);
		final int disp_w = displaySize.x;
		final int disp_h = displaySize.y;

		boolean isLandOrientation = false;
		Bitmap screenshot;
		// The request always puts the shorter side first, so a landscape display of 1920x1080 asks
		// for 1080x1920. The frame therefore arrives in portrait and must be rotated back below.
		// Layers 0 to 30000 are asked for.
		if ( disp_w > disp_h) {
			screenshot = requestScreenshot(disp_h, disp_w, 0, 30000);
			isLandOrientation = true;
		} else {
			screenshot = requestScreenshot(disp_w, disp_h, 0, 30000);
		}
		
		long time = SystemClock.uptimeMillis();
		// A null, empty or all-dark frame skips every step below, and the method returns null.
		if (!isBlackScreen(screenshot)) {
			
			if (isLandOrientation) {
				//we must rotate the screen data to its orientation
				Matrix matrix = new Matrix();
				wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				int rotation = wm.getDefaultDisplay().getRotation();
				switch (rotation) {
				// The screenshot is disp_h wide and disp_w tall. Rotating by 270 sends (x, y) to
				// (y, -x), and the translation by disp_h makes that (y, disp_h - x). With
				// 1080x1920 in, the output is 1920x1080.
				case Surface.ROTATION_90:
					bitmap = Bitmap.createBitmap(disp_w, disp_h, screenshot.getConfig());
					matrix.reset();
					matrix.setRotate(270, 0f, 0f);
					matrix.postTranslate(0, disp_h);//rotate 270
					break;
				// Rotating by 90 sends (x, y) to (-y, x), and the translation by disp_w makes that
				// (disp_w - y, x), which again fills the disp_w by disp_h target.
				case Surface.ROTATION_270:
					bitmap = Bitmap.createBitmap(disp_w, disp_h, screenshot.getConfig());
					matrix.reset();
					matrix.setRotate(90, 0f, 0f);
					matrix.postTranslate(disp_w, 0);//rotate 90
					break;
				// Other rotations in landscape are copied without any transform.
				default:
					bitmap = Bitmap.createBitmap(disp_w, disp_h, screenshot.getConfig());
					matrix.reset();
					break;
				}
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(screenshot, matrix, null);
				// Detaches the canvas from the result bitmap, so the bitmap can be returned
				// without the canvas still holding it.
				canvas.setBitmap(null);
			} else {
				bitmap = Bitmap.createBitmap(disp_w, disp_h, screenshot.getConfig());
				Matrix matrix = new Matrix();
				matrix.reset();
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(screenshot, matrix, null);
				canvas.setBitmap(null);
			}
			
			// The source frame is no longer needed once it has been drawn into bitmap, and it must
			// not be used after this point.
			screenshot.recycle();
			/* Bitmap is processed(rotated, translated etc.) according to Display orientation */
			readRealDisplaySize(wm.getDefaultDisplay(), displaySize);
			final int real_w = displaySize.x;
			final int real_h = displaySize.y;
			// It crops and scales only when a positive target size is asked for and that size
			// differs from the real display size. Otherwise the full-display bitmap is returned as
			// is.
			if (width > 0 && height > 0 && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && (real_w != width || real_h != height)) { //crop
				Bitmap newbmp = Bitmap.createBitmap(width, height, bitmap.getConfig());
				Canvas canvas = new Canvas(newbmp);
				// When the status bar is hidden, the crop starts at the top edge.
				int statusBarHeight = GlobalSettings.isHideStatusBar(context) ? 0 : KeyguardController2.getStatusBarHeight(context);

				Rect srcRect = computeCropRect(bitmap.getWidth(), bitmap.getHeight(), disp_w, disp_h, real_w, real_h, statusBarHeight);
				Rect dstRect = new Rect(0, 0, width, height);

				canvas.drawBitmap(bitmap, srcRect, dstRect, null);
				bitmap = newbmp;
			}
		}
		time = SystemClock.uptimeMillis() - time;
		Log.i("root", "cost = " + time);
		return bitmap;
	}
	
	/**
	 * The frame counts as black unless some pixel has a red, green or blue channel above 100.
	 * Alpha is ignored. It copies every pixel into an int array, so memory grows with width times
	 * height.
	 */
	private static boolean isBlackScreen(Bitmap bitmap) {
		if (bitmap == null || bitmap.getWidth() <=0 || bitmap.getHeight() <= 0) {
			return true;
		}
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			int color = pixels[i];
			int r = (color & 0xff0000) >> 16;
			int g = (color & 0x00ff00) >> 8;
			int b = (color & 0x0000ff);
			if ((r > 100) || (g > 100) || (b > 100)) {
				return false;
			}
		}
		LogUtil.i("Screenshot", "screenshot is black screen");
		return true;
	}
	
	/**
	 * Public capture entry. When the keyguard controller is enabled and security enhance is on, it
	 * returns a blank RGB_565 bitmap instead of the real screen.
	 */
	public static Bitmap takeScreenshot(Context context, int width, int height) {
		KeyguardController2 keyguardController = (KeyguardController2) context.getApplicationContext().getSystemService("velvavex_keyguard");
		if (keyguardController != null && keyguardController.isKeyguardEnabled() && AppSettings.isSecurityEnhance(context.getApplicationContext())) {
			if (width <= 0 || height <= 0) {
				// A size of 0 keeps the display's own size, as the capture does.
				Point size = new Point();
				readDisplaySize(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), size);
				width = size.x;
				height = size.y;
			}
			// A freshly created bitmap holds no screen content, so nothing on screen leaks while
			// the keyguard is active.
			return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		} else {
			return captureScreen(context, width, height);
		}
	}
	
	/**
	 * Asks the root process to call System.exit. That process exits with root_granted still set to
	 * 1, so restartRunnable will launch it again.
	 */
	public static void exit() {
		IRootService service = lookupService("rootservice");
		if (service != null) {
			try {
				service.exit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True only while the root process has its service registered. Being able to run su alone does
	 * not count.
	 */
	public static boolean hasRoot() {
		return lookupService("rootservice") != null;
	}
	
	/**
	 * Returns true when the remote call did not throw. That includes no indication of whether the
	 * status bar service accepted the flags.
	 */
	public static boolean disableStatusBar(Context context, int flag) {
		IRootService service = lookupService("rootservice");
		if (service != null) {
			try {
				service.disableStatusBar(flag, token, context.getPackageName());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Runs on the handler thread. It does nothing if no su binary is found or the service is
	 * already registered. Otherwise it starts the root process from a worker thread so that
	 * waitFor never blocks the handler.
	 */
	private static Runnable restartRunnable = new Runnable() {
		@Override
		public void run() {
			if (isSuInstalled()) {
				if (!hasRoot()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								LogUtil.i("Screenshot", "requesting super permission...");
								String apkSrc = null;
								try {
									apkSrc = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.publicSourceDir;
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
								
								// Cleared before launch, so only a root process that actually
								// registers can set it to 1 again.
								setRootGranted(false);
								Process process = Runtime.getRuntime().exec("su");
								DataOutputStream os = new DataOutputStream(process.getOutputStream());
								// app_process loads the class from the app's own APK. If the path
								// lookup failed, apkSrc is null and the classpath becomes the text
								// "null".
								os.writeBytes("export CLASSPATH=" + apkSrc + "\n");
								// exec replaces the su shell with app_process, so waitFor below
								// returns only when the root process ends. The uid passed here is
								// the one checkCaller accepts.
								os.writeBytes("exec app_process /system/bin com.velvavex.core.sdk.root.RootService " + android.os.Process.myUid() + "\n");
								os.writeBytes("exit\n");
								os.flush();
								process.waitFor();
								LogUtil.i("Screenshot", "app_process quilt...");
								// A root process that had started successfully is relaunched 1 s
								// after it ends. A denied or failed start leaves the flag at 0,
								// which ends the cycle.
								if (isRootGranted()) {
									LogUtil.i("Screenshot", "restarting...");
									handler.postDelayed(restartRunnable, 1000); 
								}
							} catch(Exception e) {

							}
						}
					}).start();
				}
			}
		}
	};
	
	/**
	 * The Handler is created on the first caller's thread, so the first call must come from a
	 * thread with a Looper. Later calls reuse that Handler but replace the stored context.
	 */
	public static void requestRoot(Context context) {
		if (handler == null) {
			handler = new Handler();
		}
		RootService.context = context;
		handler.post(restartRunnable);
	}
	
	/**
	 * Checks only these two fixed paths, so su installed anywhere else counts as absent.
	 */
	private static boolean isSuInstalled() {
		File f1 = new File("/system/bin/su");
		File f2 = new File("/system/xbin/su");
		return f1.exists() || f2.exists();
	}
}
