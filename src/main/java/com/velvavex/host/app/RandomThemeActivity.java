/*
 * Lets the user pick the installed themes that random mode rotates through, and switch that mode
 * on. onCreate wraps each ThemeManager theme in a ThemeItem with its package context and shows
 * them in a grid. Each tap toggles a check and at once saves the whole checked set back to
 * ThemeManager, undoing the tap if the save is refused. The apply button needs at least two
 * checks, turns random mode on, picks a theme and starts the lockscreen service in preview mode.
 * ThemeManager listener callbacks keep the list in sync, and a preview-finished broadcast shows an
 * interstitial ad while the screen is started.
 */
package com.velvavex.host.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.velvavex.core.app.AppSettings;
import com.velvavex.host.R;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeManager;
import com.velvavex.host.util.IntentUtils;
import com.velvavex.host.util.LinkUtils;
import com.velvavex.host.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RandomThemeActivity extends BaseActivity
        implements View.OnClickListener, ThemeManager.ThemeListener {
    private GridView gridView;
    private ThemeAdapter adapter;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ThemeManager themeManager;
    private LayoutInflater inflater;
    /**
     * Created in the field initializer with this activity; onResume and onPause forward the
     * lifecycle to it, and the preview receiver shows and reloads it.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * Backing list for the adapter; an item whose package context could not be created stays in it
     * with a null context.
     */
    private List<ThemeItem> themes = new ArrayList<ThemeItem>();
    private FloatingActionButton applyButton;
    /**
     * Mirrors ThemeManager.isRandomMode, read on each resume and set when applying; it controls
     * apply-button visibility and whether saveSelection may go below two themes.
     */
    private boolean themeApplied;
    /**
     * At the end of the fade-out the button is set GONE, since a view animation by itself does not
     * change visibility.
     */
    private Animation.AnimationListener fadeListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            applyButton.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", false);
        inflater = getLayoutInflater();
        themeManager = ThemeManager.getInstance(this);
        // Registered before the themes are copied so later additions, removals and updates reach
        // this activity; removed in onDestroy.
        themeManager.addListener(this);
        List<ThemeInfo> themeInfos = themeManager.getThemes();
        if (themeInfos != null) {
            for (ThemeInfo themeInfo : themeInfos) {
                ThemeItem item = new ThemeItem();
                item.theme = themeInfo;
                try {
                    // CONTEXT_IGNORE_SECURITY lets the theme package's context load without the
                    // usual security restrictions; on NameNotFoundException the item is still
                    // added with a null context.
                    item.context = createPackageContext(themeInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                themes.add(item);
            }
        }
        setContentView(R.layout.activity_random_theme);
        gridView = (GridView) findViewById(R.id.grid);

        adapter = new ThemeAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ThemeItem item = adapter.getThemeItem(position);
                // Toggles first so saveSelection sees the new state; when it refuses, the toggle
                // is undone and a warning shown, and the grid is redrawn only on success. Example:
                // random mode on with two checked, unchecking one leaves one, so the save fails
                // and the check comes back.
                item.checked = !item.checked;
                if (!saveSelection()) {
                    item.checked = !item.checked;
                    showSelectWarning();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        applyButton = (FloatingActionButton) findViewById(R.id.apply);
        if (AppSettings.isLockscreenEnabled(this)) {
            startService(IntentUtils.getLockscreenServiceIntent(this));
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // With fewer than two themes there can never be two checks, so the screen closes; finish()
        // does not return, so the rest of onResume still runs.
        if (themes.size() < 2) {
            finish();
        }
        
        // Checks each item whose theme equals a saved random theme; it only sets checks, so items
        // checked earlier stay checked, and saved themes not in the list are ignored.
        Collection<ThemeInfo> randomThemes = themeManager.getRandomThemes();
        for (ThemeInfo randomTheme : randomThemes) {
            for (ThemeItem themeItem : themes) {
                if (randomTheme.equals(themeItem.theme)) {
                    themeItem.checked = true;
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
        // Syncs the apply state from ThemeManager and shows or hides the button without animation.
        themeApplied = themeManager.isRandomMode();
        updateApplyButton(false);
        startAppAd.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        startAppAd.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Registered in onStart and unregistered in onStop, so preview-finished broadcasts are
    	// handled only while the activity is started.
    	IntentFilter filter = new IntentFilter("com.velvavex.intent.action.THEME_PREVIEW_FINISHED");
    	registerReceiver(previewReceiver, filter);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	unregisterReceiver(previewReceiver);
    }
    
    private BroadcastReceiver previewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the loaded ad, then loads the next one.
			if ("com.velvavex.intent.action.THEME_PREVIEW_FINISHED".equals(intent.getAction())) {
				startAppAd.showAd();
            	startAppAd.loadAd();
			}
		}
    };

    /**
     * Loads the fade-in or fade-out animation and attaches the listener; only the fade-out with
     * fadeListener is used here.
     */
    private Animation createFadeAnimation(boolean fadeIn, Animation.AnimationListener listener) {
        Animation fadeAnim = fadeIn ? AnimationUtils.loadAnimation(this, R.anim.abc_fade_in)
                : AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
        fadeAnim.setAnimationListener(listener);
        return fadeAnim;
    }

    /**
     * With random mode off, the button is shown and clickable. With it on, the click listener is
     * removed and a visible button is either faded out and then set GONE, or made INVISIBLE at
     * once; a button already hidden is left alone.
     */
    private void updateApplyButton(boolean doAnim) {
        if (isThemeNotApplied()) {
            applyButton.setOnClickListener(this);
            if (applyButton.getVisibility() != View.VISIBLE) {
                applyButton.setVisibility(View.VISIBLE);
            }
        } else {
            applyButton.setOnClickListener(null);
            if (applyButton.getVisibility() == View.VISIBLE) {
                if (doAnim) {
                    applyButton.startAnimation(createFadeAnimation(false, fadeListener));
                } else {
                    applyButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private boolean isThemeNotApplied() {
        return !themeApplied;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are added.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apply:
                // Applying needs at least two checked themes; otherwise only a warning toast
                // appears.
                if (!hasEnoughSelected()) {
                    showSelectWarning();
                    break;
                };
                themeManager.setRandomMode(true);
                themeApplied = true;
                updateApplyButton(true);
                themeManager.pickRandomTheme();
                // Turns the lockscreen setting on if it was off, so it is on when the service
                // below starts.
                if (!AppSettings.isLockscreenEnabled(this)) {
                    AppSettings.setLockscreenEnabled(this, true);
                }
                
                Intent intent = IntentUtils.getLockscreenServiceIntent(this);
                // The extras ask the service to lock now in preview mode, with secure lock and
                // screen timeout disabled.
                intent.putExtra("do_lock", true);
                intent.putExtra("disable_secure", true);
                intent.putExtra("disable_screen_timeout", true);
                intent.putExtra("preview_mode", true);
                startService(intent);
                break;
            default:
                break;
        }
    }
    
    /**
     * Counts checked items; two is the minimum this screen accepts for applying.
     */
    private boolean hasEnoughSelected() {
    	int selectCount = 0;
    	for(ThemeItem item : themes) {
    		if (item.checked) {
    			selectCount++;
    		}
    	}
    	return selectCount >= 2;
    }
    
    private void showSelectWarning() {
    	ToastUtils.showToast(this, R.string.random_themes_select_warning_text);
    }
    
    private boolean saveSelection() {
    	boolean succed = true;
    	// Collects checked themes in list order; the capacity of 5 only presizes the list. While
    	// random mode is applied, a set below two is refused and nothing is saved; otherwise a set
    	// of any size, including empty, is saved.
    	ArrayList<ThemeInfo> randomSelects = new ArrayList<ThemeInfo>(5);
    	for(ThemeItem themeItem : themes) {
    		if (themeItem.checked) {
    			randomSelects.add(themeItem.theme);
    		}
    	}
    	if (themeApplied && randomSelects.size() < 2) {
    		succed = false;
    	} else {
    		themeManager.saveRandomThemes(randomSelects);
    	}
    	return succed;
    }

    @Override
    public void onThemeAdded(ThemeInfo theme) {
        // Wrapped the same way as in onCreate; the new theme starts unchecked.
        ThemeItem item = new ThemeItem();
        item.theme = theme;
        try {
            item.context = createPackageContext(theme.packageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        themes.add(item);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onThemeRemoved(ThemeInfo theme) {
        // The break right after remove ends the loop before its iterator is used again, which
        // would otherwise throw ConcurrentModificationException; falling below two themes closes
        // the screen instead of redrawing.
        for (ThemeItem item : themes) {
            if (item.theme.equals(theme)) {
                themes.remove(item);
                break;
            }
        }
        if (themes.size() < 2) {
            finish();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onThemeUpdated(ThemeInfo oldTheme, ThemeInfo newTheme) {
        // Keeps the item's checked flag and position while swapping in the new theme; if the new
        // package context cannot be created, the old context is kept.
        for (ThemeItem item : themes) {
            if (item.theme.equals(oldTheme)) {
                try {
                    item.context = createPackageContext(newTheme.packageName, Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                item.theme = newTheme;
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        themeManager.removeListener(this);
    }

    private class ThemeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return themes.size();
        }

        public ThemeItem getThemeItem(int position) {
            return themes.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getThemeItem(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when an item is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Reuses a recycled cell and inflates only when none is given.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.random_theme_item, parent, false);
            }

            ThemeItem themeItem = getThemeItem(position);
            ImageView previewView = (ImageView) convertView.findViewById(R.id.random_theme_image);
            // The preview URL is built from the theme and its package context, and the same
            // context is passed to the downloader as its extra; that context is null for a theme
            // whose package could not be loaded.
            imageLoader.displayImage(LinkUtils.buildThemeUrl(RandomThemeActivity.this, themeItem.context, themeItem.theme),
                    new ImageViewAware(previewView, false),
                    buildImageOptions(themeItem.context));
            
            convertView.findViewById(R.id.random_theme_checked).setVisibility(
            		themeItem.checked ? View.VISIBLE : View.GONE);
            return convertView;
        }

        private DisplayImageOptions buildImageOptions(Context themeContext) {
            // One placeholder covers loading, empty URI and failure; memory and disk caching are
            // on, EXIF orientation is honoured, and a 500 ms fade applies to images from network
            // or disk but not from the memory cache.
            DisplayImageOptions opt = new DisplayImageOptions.Builder()
                    .showImageOnLoading(com.velvavex.host.R.drawable.grid_item_unloaded)
                    .showImageForEmptyUri(com.velvavex.host.R.drawable.grid_item_unloaded)
                    .showImageOnFail(com.velvavex.host.R.drawable.grid_item_unloaded)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .extraForDownloader(themeContext)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                    .build();
            return opt;
        }
    }
    
    /**
     * Per-theme grid entry: the theme, its package context (null if it could not be created) and
     * the selection flag.
     */
    private class ThemeItem {
        Context context;
        ThemeInfo theme;
        boolean checked;
    }
}
