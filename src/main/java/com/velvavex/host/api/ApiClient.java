/*
 * Static entry point for the app's HTTP API. The nested groups build config, hot-app, wallpaper
 * and theme requests and add them to one shared Volley queue, or read cached and local lists with
 * no network call. init must run before any request method: it creates the queue, reads the server
 * URL and fills the device fields that BaseApiRequest sends as POST parameters with every request.
 */
package com.velvavex.host.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.DeviceInfo;
import com.velvavex.host.R;
import com.velvavex.host.api.request.ConfigRequest;
import com.velvavex.host.api.request.ConfigResponse;
import com.velvavex.host.api.request.HotAppsRequest;
import com.velvavex.host.api.request.HotAppsResponse;
import com.velvavex.host.api.request.ThemesRequest;
import com.velvavex.host.api.request.ThemesResponse;
import com.velvavex.host.api.request.WallpapersRequest;
import com.velvavex.host.api.request.WallpapersResponse;
import com.velvavex.host.bean.hotapp.HotAppBean;
import com.velvavex.host.bean.theme.ThemeBean;
import com.velvavex.host.bean.wallpaper.WallpaperBean;

import java.util.List;

public class ApiClient {
	public static class RequestApi {
		public static void getConfig(ResponseListener<ConfigResponse> listener) {
			addToQueue(ConfigRequest.create(listener));
		}
	}
	
	public static class HotApps {
		public static void getHotApps(ResponseListener<HotAppsResponse> listener) {
			addToQueue(HotAppsRequest.create(listener));
		}
		
		public static List<HotAppBean> getCachedHotApps(Context context) {
			return HotAppsRequest.getCached(context);
		}
	}
	
	public static class WallpaperApi {
		/**
		 * offset and num are passed through unchanged to page through the wallpaper list.
		 */
		public static void getWallpapers(int offset, int num, ResponseListener<WallpapersResponse> listener) {
			addToQueue(WallpapersRequest.create(offset, num, listener));
		}

        public static List<WallpaperBean> getCachedWallpapers(Context context) {
			return WallpapersRequest.getCached(context);
        }
    }

	public static class ThemeApi {
		public static void getThemes(int offset, int num, ResponseListener<ThemesResponse> listener) {
			addToQueue(ThemesRequest.create(offset, num, listener));
		}
		
		public static List<ThemeBean> getCachedThemes(Context context) {
			return ThemesRequest.getCached(context);
		}

        public static void getOnlineThemes(int offset, int num, ResponseListener<ThemesResponse> listener) {
            addToQueue(ThemesRequest.createOnline(offset, num, listener));
        }

        public static List<ThemeBean> getLocalThemes(Context context) {
            return ThemesRequest.getLocal(context);
        }
    }

	
	/**
	 * Null until init, and addToQueue relies on it being set.
	 */
	private static RequestQueue requestQueue;
	
	public static void init(Context context) {
		// Device values are filled only on the first init, while appVersion is still null; every
		// init still rereads the server URL and creates a new queue.
		if (appVersion == null) {
			appVersion = String.valueOf(DeviceInfo.versionCode);
			density = String.valueOf(DeviceInfo.densityDpi);
			// Width and height joined by "x", for example 1080 and 1920 give "1080x1920".
			resolution = DeviceInfo.screenWidth + "x" + DeviceInfo.screenHeight;
			// Sent as "1" or "0" rather than a boolean.
			support64bit = DeviceInfo.is64Bit ? "1" : "0";
		}
		serverUrl = context.getSharedPreferences("server", Context.MODE_PRIVATE)
				.getString("url", context.getString(R.string.server_url));
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	/**
	 * Base URL of the API server, ending in '/'. Read at init from the "url" setting of the
	 * "server" preferences, falling back to R.string.server_url.
	 */
	public static String serverUrl;

	public static String appVersion = null;
	public static String density = null;
	public static String resolution = null;
	/**
	 * Set at class load from the platform API level, so unlike the fields above it needs no init.
	 */
	public static String apiVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
	public static String support64bit = null;

	/**
	 * Enqueues first, then logs the request URL.
	 */
	private static <T> void addToQueue(Request<T> request) {
		requestQueue.add(request);
        LogUtil.i("ApiRequest", "Add to request queue: " + request.getUrl());
    }
}
