/*
 * Base activity that logs each screen to analytics when it is created and, after setContentView,
 * installs the layout's toolbar as the action bar with the theme's up-arrow icon. Pressing that
 * home button finishes the activity through navigateUp. Subclasses can override trackScreen or
 * navigateUp to change either step.
 */
package com.velvavex.host.app;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.host.R;

public class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        trackScreen();
    }

    /**
     * Logs an event named after the runtime subclass, so an instance of a subclass named
     * FooActivity logs "FooActivity" without any code of its own.
     */
    protected void trackScreen() {
        AnalyticsTracker.getInstance().logEvent(getClass().getSimpleName(), null);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        initToolbar();
    }

    /**
     * Runs after every setContentView call. A layout without toolbar_actionbar leaves toolbar
     * null, so getToolbar returns null for such screens.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            int homeItemIcon = resolveThemeAttr(R.attr.homeAsUpIndicator);
            toolbar.setNavigationIcon(homeItemIcon);
        }
    }

    /**
     * Resolves the theme attribute to a resource id, following references. An attribute id of 0
     * yields 0, and so does an attribute that does not resolve to a resource.
     */
    private int resolveThemeAttr(int firstLevelAttrId) {
        int resId = 0;
        if (firstLevelAttrId != 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(firstLevelAttrId, typedValue, true);
            resId = typedValue.resourceId;
        }
        return resId;
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        int id = item.getItemId();
        // Only the home/up item is handled here; any other item returns the superclass result.
        if (id == android.R.id.home) {
            navigateUp();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    protected void navigateUp() {
        ActivityCompat.finishAfterTransition(this);
    }
}
