/*
 * A settings fragment whose switch sets GlobalSettings' show-shortcut flag and whose content hosts
 * a ShortcutContainer. It handles the container's actions: 1 opens ShortcutSelectActivity to add a
 * shortcut, 2 removes the tapped one, and 3 remembers the tapped one and opens the picker to
 * replace it. Picker results return to onActivityResult under request code 1 or 2, update
 * GlobalSettings and reload the container. The remembered shortcut survives recreation through the
 * saved state.
 */
package com.velvavex.host.app.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.host.R;
import com.velvavex.host.app.ShortcutSelectActivity;

public class ShortcutSettings extends AbstractSwitchFragment implements ShortcutContainer.OnShortcutActionListener {

    private ShortcutContainer	shortcutContainer;
    /**
     * Shortcut picked for replacement by action 3, kept until the picker's result arrives under
     * request code 2.
     */
    private String pendingPkgName, pendingClassName;
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setSwitchChecked(GlobalSettings.isShowShortcut(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.shortcut_main, null);
        shortcutContainer = (ShortcutContainer) content.findViewById(R.id.shortcut_container);
        shortcutContainer.setClickListener(this);
        // A replacement picked while the screen was recreated still names the shortcut it replaces.
        if (savedInstanceState != null) {
            pendingPkgName = savedInstanceState.getString("pending_pkg_name");
            pendingClassName = savedInstanceState.getString("pending_class_name");
        }

        return content;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pending_pkg_name", pendingPkgName);
        outState.putString("pending_class_name", pendingClassName);
    }

    @Override
    protected void onSwitchToggled(boolean checked) {
        GlobalSettings.setShowShortcut(getActivity(), checked);
    }

    @Override
    public void onShortcutAction(int action, String pkgName, String className) {
        switch (action) {
        case 1:
            // Request code 1 marks an add and code 2 below marks a replacement; onActivityResult
            // dispatches on them.
            startActivityForResult(new Intent(getActivity(), ShortcutSelectActivity.class), 1);
            break;
        case 2:
            GlobalSettings.removeShortcut(getActivity(), pkgName, className);
            shortcutContainer.reload();
            break;
        case 3:
            pendingPkgName = pkgName;
            pendingClassName = className;
            startActivityForResult(new Intent(getActivity(), ShortcutSelectActivity.class), 2);
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // A cancelled pick or missing data leaves the settings unchanged; the picker returns
            // its choice in the "pkg_name" and "clz_name" extras.
            if (resultCode == Activity.RESULT_OK && data != null) {
                final String pkgName = data.getStringExtra("pkg_name");
                final String className = data.getStringExtra("clz_name");
                GlobalSettings.addShortcut(getActivity(), pkgName, className);
                shortcutContainer.reload();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final String pkgName = data.getStringExtra("pkg_name");
                final String className = data.getStringExtra("clz_name");
                // The pending fields are not cleared here, so they hold until the next action 3.
                GlobalSettings.replaceShortcut(getActivity(), pendingPkgName, pendingClassName, pkgName, className);
                shortcutContainer.reload();
            }
        }
        
    }
}
