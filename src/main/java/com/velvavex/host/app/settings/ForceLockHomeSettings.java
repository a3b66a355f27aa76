/*
 * Guides the user through making this app the default home activity, and lets them choose which
 * other launcher is stored as the preferred launcher. The checkbox never toggles on its own. A
 * change starts a dialog-driven flow that sends the user to system screens, and two flags record
 * which step is pending so that onResume can continue the flow when the user returns. Whether this
 * app is the default home is worked out afresh on each check through getPreferredHomeActivity. The
 * launcher picker lists installed home activities, leaves out a fixed set of lock screen packages,
 * and stores the choice in AppSettings.
 */
package com.velvavex.host.app.settings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvavex.core.app.AppSettings;
import com.velvavex.host.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Guides the user through the process of setting up home lock.
 */
public class ForceLockHomeSettings extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private CheckBoxPreference forceLockPref;
    private Preference homePref;

    /**
     * Set in onCreatePreferences; the home lookups and the launcher adapter all rely on it.
     */
    private PackageManager packageManager;

    /**
     * Set once the user has been sent to the current home app's details screen to clear its
     * defaults; onResume then offers the second step.
     */
    private boolean awaitingClearDefault;
    /**
     * Set once the system home chooser has been started; onResume then checks whether this app was
     * chosen.
     */
    private boolean awaitingHomeChoice;

    /**
     * Holds only the second-step dialog, so onResume can close it if a default home exists by the
     * time the user comes back.
     */
    private AlertDialog currentDialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.lockhome);
        bindPreferences();
        packageManager = getActivity().getPackageManager();
    }

    private void bindPreferences() {
        forceLockPref = (CheckBoxPreference)findPreference("force_lock_home");
        forceLockPref.setOnPreferenceChangeListener(this);

        homePref = findPreference("choose_preferred_home");
        homePref.setOnPreferenceClickListener(this);
    }

    /**
     * The checkbox and the chooser entry both follow the live default-home state, so a launcher
     * can be picked only while this app is the default home.
     */
    private void refreshPreferences() {
        forceLockPref.setChecked(isLockerPreferredHome());
        homePref.setEnabled(isLockerPreferredHome());

        homePref.setSummary(getPreferredHomeLabel());
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshPreferences();

        // Close the current dialog in case a home preference has been set
        if (getPreferredHomeActivity() != null) {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        }

        // Show the second step of the setup, which is the set preferred home step.
        if (awaitingClearDefault) {
            // Cleared first, so the step runs at most once for each return from the details
            // screen.
            awaitingClearDefault = false;

            // The second step is offered only if clearing the defaults worked. If another app is
            // still the default, the flow simply stops.
            if (getPreferredHomeActivity() == null) {
                currentDialog = showDialog(
                        getText(R.string.second_step),
                        getString(R.string.set_me_preferred_launcher, getString(R.string.app_name)),
                        getText(R.string.next),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                currentDialog = null;
                                // An ACTION_MAIN plus CATEGORY_HOME intent with no default home
                                // set makes the system show its home chooser.
                                Intent i = new Intent(Intent.ACTION_MAIN);
                                i.addCategory(Intent.CATEGORY_HOME);

                                try {
                                    startActivity(i);
                                    // The flag is set only after startActivity returns, so a
                                    // failed launch leaves no step pending.
                                    awaitingHomeChoice = true;
                                } catch(Exception e) {
                                }
                            }
                        });
            }
        }
        // Completes guided setup
        else if (awaitingHomeChoice) {
            awaitingHomeChoice = false;

            // Checked again, because the user may have picked a different home app in the chooser.
            if (isLockerPreferredHome()) {
                // All steps completed
                forceLockPref.setChecked(true);
            }
        }

        // This runs on every resume. Once this app is no longer the default home, the stored
        // launcher is reset to empty package and class names and the summary is recomputed.
        if (!isLockerPreferredHome()) {
            // Clear the saved preferred launcher
            AppSettings.setPreferredLauncher(getActivity(), "", "");
            homePref.setSummary(getPreferredHomeLabel());
        }
    }

    /**
     * Builds and shows a dialog with a single positive button, and returns it so the caller can
     * keep a handle.
     */
    private AlertDialog showDialog(CharSequence title, CharSequence message, CharSequence btn,
            DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
               .setMessage(message)
               .setPositiveButton(btn, onClickListener);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Turning the box off: if this app is not the default home, only the box is cleared. Otherwise
     * the user is sent to this app's details screen to clear its default. No flag is set, so the
     * next resume just refreshes the box from the live state.
     */
    private void onForceLockDisabled() {
        if (!isLockerPreferredHome()) {
            // Not the preferred home, just clear state
            forceLockPref.setChecked(false);
        } else {
            showDialog(
                    getText(R.string.unlock_home_key),
                    getString(R.string.clear_me_preferred_launcher, getString(R.string.app_name)),
                    getText(R.string.next),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", getActivity().getPackageName(),
                                            null));
                            try {
                                startActivity(i);
                            } catch (Exception e) {
                            }
                        }
                    });
        }
    }

    /**
     * Turning the box on has three cases. If this app is already the default, the box is checked.
     * If another app is the default, the first step sends the user to that app's details screen.
     * If there is no default, the user goes straight to the home chooser.
     */
    private void onForceLockEnabled() {
        if (isLockerPreferredHome()) {
            // Already the preferred home, so the home key is locked
            forceLockPref.setChecked(true);
        } else {
            final ComponentName homeActivity = getPreferredHomeActivity();

            if (homeActivity != null) {
                showDialog(
                        getText(R.string.first_step),
                        getText(R.string.clear_preferred_home),
                        getText(R.string.next),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", homeActivity.getPackageName(),
                                                null));
                                try {
                                    startActivity(i);
                                    // Set only if the details screen actually opened, so onResume
                                    // knows to offer the home chooser next.
                                    awaitingClearDefault = true;
                                } catch (Exception e) {
                                }
                            }
                        });
            }
            // No preferred home, ask to set this app directly
            else {
                showDialog(
                    getText(R.string.first_step),
                    getString(R.string.set_me_preferred_launcher, getString(R.string.app_name)),
                    getText(R.string.next),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            try {
                                startActivity(i);
                                awaitingHomeChoice = true;
                            } catch (Exception e) {
                            }
                        }
                    });
            }
        }
    }

    /**
     * Returns true when any filter declares both ACTION_MAIN and CATEGORY_HOME; a null or empty
     * list yields false.
     */
    private boolean hasHomeFilter(List<IntentFilter> filters) {
        if (filters != null) {
            for (IntentFilter filter : filters) {
                if (filter.hasAction(Intent.ACTION_MAIN)
                        && filter.hasCategory(Intent.CATEGORY_HOME)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the preferred home activity if the user has one, null otherwise.
     */
    private ComponentName getPreferredHomeActivity() {
        ComponentName preferredActivity = null;

        // On KitKat and later, the hidden PackageManager method getHomeActivities is called
        // through reflection and its result is returned. If the method is missing or the call
        // fails, the exception is only printed and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Method getDefaultHome = null;
            List<ResolveInfo> resList = new ArrayList<ResolveInfo>();

            try {
                getDefaultHome = PackageManager.class.getDeclaredMethod(
                        "getHomeActivities", List.class);

                preferredActivity = (ComponentName)getDefaultHome.invoke(
                        packageManager, resList);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            // Find the full resolve info for the home activities.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            // On older releases the installed home activities are listed first; with none
            // installed, there can be no default.
            List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                    intent, 0);
            if (resolveInfo == null || resolveInfo.size() == 0) {
                // No home activity
                return null;
            }

            // Get all candidate preferred activities
            List<IntentFilter> filters = new ArrayList<IntentFilter>();
            List<ComponentName> activities = new ArrayList<ComponentName>();
            // Passing null as the package fills both lists with the preferred entries of every
            // package.
            packageManager.getPreferredActivities(filters, activities, null);

            if (activities.size() == 0) {
                return null;
            }

            // Double check for the home activity
            if (!hasHomeFilter(filters)) {
                return null;
            }

            // The first preferred component whose class and package both match an installed home
            // activity wins. For preferred entries [A, H], where only H is an installed home
            // activity, the result is H. The labelled break leaves both loops at once.
            outer:
            for (ComponentName ci : activities) {
                for (ResolveInfo ri : resolveInfo) {
                    final ActivityInfo info = ri.activityInfo;

                    if (info != null) {
                        if ((info.name != null) && info.name.equals(ci.getClassName())) {
                            if ((info.packageName != null)
                                    && info.packageName.equals(ci.getPackageName())) {
                                preferredActivity = ci;
                                break outer;
                            }
                        }
                    }
                }
            }
        }

        return preferredActivity;
    }

    private String getPreferredHomeLabel() {
        // Looks up the stored launcher among the installed home activities and returns its label.
        // An empty string comes back when no home activity is installed or the stored one is not
        // among them.
        ComponentName comp = AppSettings.getPreferredLauncher(getActivity());

        PackageManager packageManager = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                intent, 0);

        if (resolveInfo == null || resolveInfo.size() == 0) {
            // No home activity
            return "";
        }

        for (ResolveInfo ri : resolveInfo) {
            final ActivityInfo actInfo = ri.activityInfo;

            if (actInfo != null) {
                if ((actInfo.name != null) && actInfo.name.equals(comp.getClassName())) {
                    if ((actInfo.packageName != null)
                            && actInfo.packageName.equals(comp.getPackageName())) {
                        return actInfo.loadLabel(this.packageManager).toString();
                    }
                }
            }
        }

        return "";
    }

    /**
     * True only when a default home exists and belongs to this app's package; any activity in the
     * package counts.
     */
    private boolean isLockerPreferredHome() {
        ComponentName defaultHome = getPreferredHomeActivity();
        return (defaultHome != null)
                && getActivity().getPackageName().equals(defaultHome.getPackageName());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean ret = false;

        if (forceLockPref == preference) {
            boolean newValueB = (Boolean)newValue;

            if (newValueB) {
                onForceLockEnabled();
            } else {
                onForceLockDisabled();
            }
        }

        // Always false, so the checkbox never takes the new value itself. It is set only by the
        // flow methods or by refreshPreferences on resume.
        return ret;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (homePref == preference) {
            showHomePicker();
        }

        return false;
    }

    private void showHomePicker() {
        // A new adapter each time, so the list reflects the launchers installed at that moment.
        final LauncherAdapter adapter = new LauncherAdapter();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getText(R.string.choose_preferred_home))
               .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The clicked row index equals the position in the adapter's list.
                        adapter.onLauncherSelected(which);
                    }
               });

        builder.create().show();
    }

    /**
     * Adapter for the installed launchers, excluding lock screen apps.
     */
    private class LauncherAdapter extends BaseAdapter {
        /**
         * Filled once in the constructor; row positions in the dialog are indexes into this list.
         */
        private List<ResolveInfo> launchers = new ArrayList<ResolveInfo>();

        public LauncherAdapter() {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                    intent, 0);

            if (resolveInfo != null) {
                for (ResolveInfo info : resolveInfo) {
                    // Apps matched as lock screens are left out of the list.
                    if (!isLockerLauncher(info)) {
                        launchers.add(info);
                    }
                }
            }
        }

        /**
         * Matches the package name against a fixed list of prefixes; a null entry, activityInfo or
         * package name gives false.
         */
        private boolean isLockerLauncher(ResolveInfo launcher) {
            boolean ret = false;

            if (launcher != null && launcher.activityInfo != null) {
                String packageName = launcher.activityInfo.packageName;

                if (packageName != null && (packageName.startsWith("com.lockscreen.") ||
                        packageName.startsWith("com.andev888.lockscreen.") ||
                        packageName.startsWith("com.xandev.lockscreen.") ||
                        packageName.startsWith("com.velvavex.") ||
                        packageName.startsWith("com.galaxytheme.") ||
                        packageName.startsWith("com.optimusdev.") ||
                        packageName.startsWith("com.othlocks."))) {
                    ret = true;
                }
            }

            return ret;
        }

        @Override
        public int getCount() {
            return launchers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one, and inflates home_item only
            // otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.home_item, null);
            }

            ImageView image = (ImageView)convertView.findViewById(R.id.file_icon);
            TextView text = (TextView)convertView.findViewById(R.id.file_name);

            ResolveInfo rInfo = launchers.get(position);

            image.setImageDrawable(rInfo.loadIcon(packageManager));
            text.setText(rInfo.loadLabel(packageManager));

            return convertView;
        }

        public void onLauncherSelected(int which) {
            // Positions outside the list are ignored, and nothing is stored.
            if (which >= 0 && which < launchers.size()) {
                // Set the preferred launcher
                ResolveInfo rInfo = launchers.get(which);

                // Stores the package and class name, or nulls if activityInfo is missing. The
                // summary is then recomputed from the stored value.
                AppSettings.setPreferredLauncher(getActivity(),
                        rInfo.activityInfo != null ? rInfo.activityInfo.packageName : null,
                        rInfo.activityInfo != null ? rInfo.activityInfo.name : null);
                homePref.setSummary(getPreferredHomeLabel());
            }
        }
    }
}
