/*
 * Shows an on/off switch in the host activity's action bar while this fragment is started, and
 * passes its toggles to subclasses. onCreate builds the themed switch. onStart saves the bar's
 * display options and installs the switch as the bar's custom view, and onStop restores those
 * options, so the two calls must come in pairs. Support and framework action bars take parallel
 * branches that do the same work.
 */
package com.velvavex.host.app.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.CompoundButton;

import com.velvavex.host.R;

/**
 * Preference fragment that shows an on/off switch in the action bar.
 */
public abstract class AbstractSwitchFragment extends PreferenceFragmentCompat
        implements CompoundButton.OnCheckedChangeListener {
    /**
     * Created once in onCreate and reused as the custom view on each start.
     */
    private SwitchCompat switchWidget;
    /**
     * The bar's options as they were before onStart changed them; onStop writes them back
     * unchanged.
     */
    private int savedDisplayOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        final Activity activity = getActivity();

        // The switch is built before super.onCreate, which runs onCreatePreferences, so a subclass
        // can already call setSwitchChecked from there.
        switchWidget = new SwitchCompat(
                new ContextThemeWrapper(activity, R.style.Theme_Custom_ActionBarSwitch));
        int switchPadding = activity.getResources()
                .getDimensionPixelSize(R.dimen.action_bar_switch_padding);
        switchWidget.setPadding(0, 0, switchPadding, 0);
        switchWidget.setOnCheckedChangeListener(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            savedDisplayOptions = actionBar.getDisplayOptions();

            // The mask limits the change to the custom-view flag, so every other saved option
            // stays as it was.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(switchWidget, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        } else {
            android.app.ActionBar actionBar = activity.getActionBar();

            savedDisplayOptions = actionBar.getDisplayOptions();

            actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM,
                    android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(switchWidget, new android.app.ActionBar.LayoutParams(
                    android.app.ActionBar.LayoutParams.WRAP_CONTENT,
                    android.app.ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            // Restoring the full saved value also clears the custom-view flag, which takes the
            // switch out of the bar.
            actionBar.setDisplayOptions(savedDisplayOptions);
        } else {
            android.app.ActionBar actionBar = activity.getActionBar();
            actionBar.setDisplayOptions(savedDisplayOptions);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == switchWidget) {
            onSwitchToggled(isChecked);
        }
    }

    /**
     * CompoundButton.setChecked calls the listener when the state actually changes, so a
     * programmatic change also reaches onSwitchToggled.
     */
    protected void setSwitchChecked(boolean state) {
        switchWidget.setChecked(state);
    }

    /**
     * Empty hook that subclasses override; it receives both user toggles and calls to
     * setSwitchChecked.
     */
    protected void onSwitchToggled(boolean isChecked) {
    }
}
