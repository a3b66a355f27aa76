/*
 * Static helpers for two alert dialogs. One is a rating prompt that records the user's answer as
 * an analytics user property and, on yes, opens the app's store page. The other is a plain notice
 * with an OK button. The only lasting state either touches is the rate dialog's prompted flag in
 * PrivateSettings.
 */
package com.velvavex.host.app;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.host.PrivateSettings;
import com.velvavex.host.R;
import com.velvavex.host.util.IntentUtils;
import com.velvavex.host.util.LinkUtils;

public class Dialogs {

    public static void showRateDialog(final Context context, final String packageName) {
        View view = LayoutInflater.from(context).inflate(R.layout.rate_confirm_dialog, null, false);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.rate_confirm_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.getInstance().setUserProperty("RatingDialog", "RatingDialog_Yes");

                        // Tries the store app first. If openInPlayStore reports it could not open
                        // the link, it falls back to a browser link built from the same package
                        // and tag.
                        String marketLink = LinkUtils.buildMarketLink(packageName, "rate");
                        if (!IntentUtils.openInPlayStore((Context) context, marketLink)) {
                            String webLink = LinkUtils.buildWebLink(packageName, "rate");
                            IntentUtils.openUrl(context, webLink);
                        }
                    }
                })
                .setNegativeButton(R.string.rate_confirm_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.getInstance().setUserProperty("RatingDialog", "RatingDialog_No");
                    }
                })
                .create();

        // Taps outside do not dismiss the dialog. The back key still can, and then neither
        // button's user property is recorded.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The flag is set when the dialog is shown, not when a button is pressed, so a prompt
        // dismissed with back still counts as prompted.
        if (!PrivateSettings.hasRateDialogPrompted(context)) {
            PrivateSettings.markRateDialogPrompted(context);
        }
    }


    /**
     * The message comes from a string resource. OK has a null listener, so it only closes the
     * dialog.
     */
    public static void showNotice(Context context, @StringRes int msgRes) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.string_notice)
                .setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

}
