/*
 * Hosts the main screen: a three-tab pager of theme lists, a start-edge navigation drawer built
 * from NavigationItem objects, and a toolbar menu. onCreate fires an asynchronous config request,
 * builds the drawer rows and tabs, and starts the lockscreen service when that setting is on. The
 * config response is stored in SplashConfig and AdConfig and handed to AdManager. Each drawer row
 * runs its action 300 ms after a tap while the drawer closes, and a row flagged new clears its
 * badge and refreshes the toolbar's drawer icon on first use. The MENU key toggles the drawer, and
 * Back closes the drawer or needs a second press within two seconds to leave.
 */
package com.velvavex.host.app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.PrivateSettings;
import com.velvavex.host.R;
import com.velvavex.host.SplashConfig;
import com.velvavex.host.ads.AdConfig;
import com.velvavex.host.ads.AdManager;
import com.velvavex.host.api.ApiClient;
import com.velvavex.host.api.ResponseListener;
import com.velvavex.host.api.request.ConfigResponse;
import com.velvavex.host.app.settings.MainSettings;
import com.velvavex.host.app.settings.NotificationSettings;
import com.velvavex.host.debug.DebugActivity;
import com.velvavex.host.util.ColorStateListUtils;
import com.velvavex.host.util.IntentUtils;
import com.velvavex.host.util.LinkUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
	private static final String TAG = MainActivity.class.getSimpleName();

	private DrawerLayout drawerLayout;
	private ViewGroup navigationContainer;
	private View drawerView;
	/**
	 * Rows in drawer order; buildNavigationItems clears and refills it, and refreshNavigationViews
	 * turns each entry into one child view of navigationContainer.
	 */
	private ArrayList<NavigationItem> navigationItems = new ArrayList<NavigationItem>();
	/**
	 * Time of the last Back press that showed the exit toast; it starts at 0, so the first press
	 * is always more than 2000 ms later and only shows the toast.
	 */
	private long lastBackPressTime;
	private Toast backToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Sent before any view is looked up; the callbacks touch no views, only saved config and
		// AdManager.
		fetchConfig();

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.theme_primary_dark));
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		drawerLayout.addDrawerListener(drawerListener);
		drawerView = drawerLayout.findViewById(R.id.drawer);
		navigationContainer = (ViewGroup) drawerView
				.findViewById(R.id.drawer_navigations);
		
		// Needs navigationContainer and drawerView assigned above, since the created rows are
		// added to the container and close drawerView when tapped.
		buildNavigationItems();

		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		List<TabPagerHelper.TabPage> tabPages = new ArrayList<TabPagerHelper.TabPage>(3);
		tabPages.add(new TabPagerHelper.TabPage(R.string.tab_name_my_locker, ThemeListFragment.class));
		tabPages.add(new TabPagerHelper.TabPage(R.string.tab_name_hot, HotThemesFragment.class));
		tabPages.add(new TabPagerHelper.TabPage(R.string.tab_name_featured, FeaturedThemesFragment.class));

		new TabPagerHelper().setup(getSupportFragmentManager(), tabPages, tabLayout, pager);
		// Starts the lockscreen service each time this screen is created while the lockscreen
		// setting is on.
		if (AppSettings.isLockscreenEnabled(this)) {
			startService(IntentUtils.getLockscreenServiceIntent(this));
		}
	}

	@TargetApi(21)
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// setNavigationBarColor exists only from API 21, hence the runtime check alongside
		// @TargetApi.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.setNavigationBarColor(ColorStateListUtils.resolveColorAttr(
					this, R.attr.colorPrimary));
		}
		setTitle(R.string.navigation_text_theme);
		// Picks the badged drawer icon while any navigation flag is still pending.
		updateNavigationIcon();
		
		// Auto-prompts for a rating on API 16 and up, only after at least one unlock has been
		// recorded and no earlier prompt has been.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !PrivateSettings.hasRateDialogPrompted(this)
				&& PrivateSettings.hasFirstUnlock(this)) {
			Dialogs.showRateDialog(this, getPackageName());
			AnalyticsTracker.getInstance().sendEvent("App", "App_Rate", "From", "Auto");
		}
		
		AdManager.getInstance().load(2);
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.appbrain.c_2.a(this);
	}

	/**
	 * On failure this only logs, so whatever splash and ad config was saved before is left
	 * untouched.
	 */
	private void fetchConfig() {
		ApiClient.RequestApi.getConfig(new ResponseListener<ConfigResponse>() {
			@Override
			public void onResponse(ConfigResponse response) {
				MainActivity.this.applyConfig(response);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.i(TAG, "Fetch config failed: ", error);
			}
		});
	}

	/**
	 * Dumps the whole response as JSON only in debug builds, then persists the splash and ad
	 * sections and passes the ad section to the shared AdManager.
	 */
	private void applyConfig(ConfigResponse response) {
		if (LogUtil.DEBUG) {
			com.google.gson.Gson gson = new com.google.gson.Gson();
			LogUtil.i(TAG, gson.toJson(response));
		}
		SplashConfig.save(this, response.splash);
		AdConfig.save(this, response.ads);
		AdManager.getInstance().applyConfig(response.ads);
	}
	
	/**
	 * Rebuilds the drawer from scratch: ids 0 to 7 order the real rows (4 is unused) and -2 marks
	 * a separator. Each subclass overrides onItemClicked and calls the base first, which sends
	 * analytics and clears a pending new badge, before running its own action.
	 */
	private void buildNavigationItems() {
		navigationItems.clear();
		navigationItems.add(new NavigationItem(0, R.drawable.ic_drawer_theme,
				R.string.navigation_text_theme, "theme"));
		// Only this row can carry a new badge, shown until PrivateSettings records the wallpaper
		// entry as seen; its prepareClick records that on the first click.
		navigationItems.add(new NavigationItem(1, R.drawable.ic_drawer_wallpaper,
				R.string.navigation_text_wallpaper, "wallpaper",
				!PrivateSettings.hasNavWallpaper(this)) {
			@Override
			void onItemClicked(View view, long id) {
				super.onItemClicked(view, id);
				startActivity(new Intent(MainActivity.this, WallpaperTabsActivity.class));
			}

			@Override
			protected void prepareClick() {
				PrivateSettings.markNavWallpaper(MainActivity.this);
			}
		});
		navigationItems.add(new NavigationItem(2, R.drawable.ic_drawer_notification,
				R.string.navigation_text_notification, "notification") {
			@Override
			void onItemClicked(View view, long id) {
				super.onItemClicked(view, id);
				ToolbarFragmentActivity.launch(MainActivity.this,
						ToolbarFragmentActivity.class,
						NotificationSettings.class.getName(),
						getString(titleRes), null, "Notification");
			}
		});
		navigationItems.add(new NavigationItem(3, R.drawable.ic_drawer_settings,
				R.string.navigation_text_settings, "settings") {
			@Override
			void onItemClicked(View view, long id) {
				super.onItemClicked(view, id);
				ToolbarFragmentActivity.launch(MainActivity.this,
						ToolbarFragmentActivity.class,
						MainSettings.class.getName(),
						getString(titleRes), null, "Settings");
				
			}
		});
		// Id -2 makes isSeparatorId true, so createView inflates the separator layout and attaches
		// no click listener; the zero resources are never read.
		navigationItems.add(new NavigationItem(-2, 0, 0, null)); // Separator
		navigationItems.add(new NavigationItem(5, R.drawable.ic_drawer_rate,
				R.string.navigation_text_rate, "rate") {
			@Override
			void onItemClicked(View view, long id) {
				super.onItemClicked(view, id);
				Dialogs.showRateDialog(MainActivity.this, getPackageName());
				AnalyticsTracker.getInstance().sendEvent("App", "App_Rate", "From", "Navigation");
			}
		});
		navigationItems.add(new NavigationItem(6, R.drawable.ic_drawer_share,
				R.string.navigation_text_share, "share") {
			@Override
			void onItemClicked(View view, long id) {
				super.onItemClicked(view, id);
				
				// Builds a store link for this package and puts it, with the app name, into the
				// share template before opening the share chooser.
				String url = LinkUtils.buildStoreUrl(getPackageName(), null, true);
				String content = getString(R.string.share_velvavex_template, getString(R.string.app_name), url);
				IntentUtils.share(MainActivity.this, content, getString(R.string.string_share));
				AnalyticsTracker.getInstance().sendEvent("App", "App_Share", "From", "Navigation");
			}
		});
		navigationItems.add(new NavigationItem(7, R.drawable.ic_drawer_about,
				R.string.navigation_text_about, "about") {
			@Override
			void onItemClicked(View view, long id) {
				super.onItemClicked(view, id);
				Intent intent = new Intent(MainActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
		refreshNavigationViews();
	}
	
	/**
	 * Looks the container up again and does nothing if it is absent; existing rows are removed
	 * first, so repeated calls do not duplicate entries.
	 */
	private void refreshNavigationViews() {
		navigationContainer = (ViewGroup) findViewById(R.id.drawer_navigations);
		if (navigationContainer != null) {
			navigationContainer.removeAllViews();
			for(NavigationItem navigationItem : navigationItems) {
				View view = navigationItem.createView(navigationContainer);
				navigationContainer.addView(view);
			}
		}
	}
	
	private void updateNavigationIcon() {
		getToolbar().setNavigationIcon(
				PrivateSettings.hasPendingNavFlags(this) ? R.drawable.ic_drawer_new
						: R.drawable.ic_drawer);
	}

	/**
	 * One drawer row: an id that decides selection (0) and separator layout (-2), icon and title
	 * resources, an analytics label, and a mutable new flag that onItemClicked clears once.
	 */
	class NavigationItem {
		long id = -1;
		int iconRes;
		int titleRes;
		String analyticsName;
		boolean isNew;

		public NavigationItem(long id, int iconRes, int titleRes, String analyticsName) {
			this(id, iconRes, titleRes, analyticsName, false);
		}

		public NavigationItem(long id, int iconRes, int titleRes, String analyticsName, boolean isNew) {
			this.id = id;
			this.iconRes = iconRes;
			this.titleRes = titleRes;
			this.analyticsName = analyticsName;
			this.isNew = isNew;
		}

		public View createView(ViewGroup parent) {
			// Only the theme row, id 0, is drawn as selected.
			boolean selected = id == 0;
			boolean isSep = isSeparatorId(id);
			int layoutRes = isSep ? R.layout.navigation_separator : R.layout.navigation_item;
			View view = getLayoutInflater().inflate(layoutRes, parent, false);
			if (!isSep) {
				ImageView imageView = (ImageView) view.findViewById(R.id.icon);
				TextView textView = (TextView) view.findViewById(R.id.title);
				// An icon resource of 0 or below hides the image view instead of setting an image.
				imageView.setVisibility(iconRes > 0 ? View.VISIBLE : View.GONE);
				if (iconRes > 0)
					imageView.setImageResource(iconRes);
				textView.setText(getString(titleRes));
				if (isNew){
					textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_new, 0);
				}
				updateItemColors(view, id, selected);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The drawer starts closing at once and the row's action runs 300 ms
						// later; the tapped view is kept so the action can clear the badge on it.
						drawerLayout.postDelayed(new Runnable()	 {
							@Override
							public void run() {
								onItemClicked(v, id);
							}
						}, 300);
						drawerLayout.closeDrawer(drawerView);
					}
				});
			}
			return view;
		}
		
		protected void clearNewBadge(View view) {
			((TextView) view.findViewById(R.id.title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		/**
		 * Base click handling. For a new row it lets the subclass record the visit, removes the
		 * title's end drawable, drops the flag so later clicks skip this block, and re-evaluates
		 * the toolbar icon, which reads PrivateSettings rather than this flag.
		 */
		void onItemClicked(View view, long id) {
			AnalyticsTracker.getInstance().sendEvent("Navigation", "Navigation_Click", "NavigationItem", analyticsName);
			if (isNew) {
				prepareClick();
				clearNewBadge(view);
				isNew = false;
				updateNavigationIcon();
			}
		}

		/**
		 * Hook for persisting that a new row was opened; empty by default.
		 */
		protected void prepareClick() {
		}
	}

	/**
	 * Selected rows get the selected text colour and icon tint, the others the plain ones;
	 * separators are skipped.
	 */
	private void updateItemColors(View view, long id, boolean selected) {
		if (!isSeparatorId(id)) {
			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			TextView textView = (TextView) view.findViewById(R.id.title);
			textView.setTextColor(ContextCompat.getColor(this,
					selected ? R.color.navivation_text_color_selected
							: R.color.navivation_text_color));
			imageView
					.setColorFilter(selected ? ContextCompat.getColor(this,
							R.color.navivation_icon_tint_selected) : ContextCompat
							.getColor(this, R.color.navivation_icon_tint));
		}
	}
	
	private boolean isSeparatorId(long id) {
		return id == -2;
	}

	private boolean isDrawerOpen() {
		// Returns false when the layout has not been assigned.
		return drawerLayout != null
				&& drawerLayout.isDrawerOpen(Gravity.START);
	}

	@Override
	protected void navigateUp() {
		// On this screen the toolbar's navigation button opens the drawer instead of navigating
		// up.
		drawerLayout.openDrawer(Gravity.START);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The gift entry is always hidden here; the debug entry shows only when AppSettings.DEBUG
		// is set.
		menu.findItem(R.id.action_gift).setVisible(false);
		menu.findItem(R.id.action_debug).setVisible(AppSettings.DEBUG);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_gift:
			// The first time discover is opened it is recorded and the menu is rebuilt so it can
			// reflect the recorded state.
			openDiscover();
			if (!PrivateSettings.hasActionDiscover(this)) {
				PrivateSettings.markActionDiscover(this);
				invalidateOptionsMenu();
			}
			AnalyticsTracker.getInstance().setUserProperty("Menu", "Menu_Discover");
			break;
		case R.id.action_debug:
			startActivity(new Intent(this, DebugActivity.class));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void openDiscover() {
		startActivity(new Intent(this, DiscoverActivity.class));
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(drawerView)) {
			drawerLayout.closeDrawer(drawerView);
		} else {
			long pressTime = System.currentTimeMillis();
			// Example: last press at 0 and a press at 10000 shows the toast and stores 10000; a
			// press at 11500 is 1500 ms later, so it cancels that toast and finishes; a press at
			// 12500 would instead restart the cycle. backToast is set before the else branch can
			// run, because the first press always takes this branch.
			if (pressTime - lastBackPressTime > 2000) {
				lastBackPressTime = pressTime;
				backToast = Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT);
				backToast.show();
			} else {
				backToast.cancel();
				ActivityCompat.finishAfterTransition(this);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// appcompat gives MENU to the toolbar's action bar first, which consumes it; the drawer
		// takes it here instead.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			// For MENU only ACTION_DOWN reaches onKeyDown; ACTION_UP and other actions are
			// reported as handled so nothing else acts on the key.
			return event.getAction() != KeyEvent.ACTION_DOWN || onKeyDown(event.getKeyCode(), event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// Toggles the drawer and always consumes the key.
		case KeyEvent.KEYCODE_MENU:
			if (isDrawerOpen()) {
				drawerLayout.closeDrawer(drawerView);
			} else {
				drawerLayout.openDrawer(Gravity.START);
			}
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * Every callback is empty; the listener is registered in onCreate but reacts to nothing.
	 */
	private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {}

		@Override
		public void onDrawerOpened(View drawerView) {}

		@Override
		public void onDrawerClosed(View drawerView) {}

		@Override
		public void onDrawerStateChanged(int newState) {}
	};
}
