/*
 * Builds the default theme's lock-screen panel once the host activity is created, refreshes its
 * date, alarm and carrier lines on every resume, and plays the lock sound through a one-use sound
 * pool. onActivityCreated must run before onActivityResumed, since updateFace and show look up
 * views in the panel it inflates. Each line reads its settings from GlobalSettings at the moment
 * of the refresh, so a change made while the lock screen was away shows on the next resume.
 */
package com.velvavex.theme.lollipop;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextClock;
import android.widget.TextView;

import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.core.widget.BatteryMeterView;
import com.velvavex.host.R;
import com.velvavex.theme.lollipop.keyguard.ExpandablePanelView;

/**
 * The default theme's lock screen: a panel with the time, date, next alarm, carrier text and
 * battery state that the user swipes up to unlock.
 */
public class LollipopLockscreen extends Lockscreen {
    /**
     * Inflated once in onActivityCreated and null until then, so every view lookup depends on that
     * call having run first.
     */
    private View panel;
    /**
     * Replaced by a new pool on each playLockSound call; each pool is released by its own delayed
     * runnable after it plays.
     */
    private SoundPool lockSounds;

    public LollipopLockscreen(Context context, Context themeContext) {
        super(context, themeContext);
    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();
        // With no parent given, the layout is built without parent layout params, and
        // setContentView attaches it afterwards. Before that, the panel is tied to this lock
        // screen and the battery meter to the text view beside it, where the meter writes its
        // percentage.
        panel = LayoutInflater.from(getContext()).inflate(R.layout.lollipop_keyguard, null);
        ((ExpandablePanelView) panel.findViewById(R.id.lollipop_panel)).setLockscreen(this);
        ((BatteryMeterView) panel.findViewById(R.id.battery)).setPercentageView(
                (TextView) panel.findViewById(R.id.battery_percentage));
        setContentView(panel);
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        // Refreshed on every resume rather than once, so settings changed while the lock screen
        // was hidden appear.
        updateFace();
    }

    /** Shows the date in the chosen format, the next alarm and the carrier text, as set. */
    private void updateFace() {
        Context context = getContext().getApplicationContext();
        String dateFormat = GlobalSettings.getDateFormatString(context);
        TextClock date = (TextClock) panel.findViewById(R.id.lollipop_date);
        // The same pattern is set for both clock modes, so the date reads the same whether the
        // device uses 12-hour or 24-hour time.
        date.setFormat12Hour(dateFormat);
        date.setFormat24Hour(dateFormat);

        AlarmManager.AlarmClockInfo alarm =
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
        String alarmText = null;
        // An alarm line needs both the setting on and a scheduled alarm clock; otherwise the null
        // text hides the line. The time follows the device's clock mode: an alarm on a Monday at
        // 07:30 formats as "Mon 7:30" in 24-hour mode and "Mon 7:30 AM" otherwise, and is then
        // placed into lollipop_next_alarm.
        if (GlobalSettings.isAlarmEnable(context) && alarm != null) {
            alarmText = context.getString(R.string.lollipop_next_alarm, DateFormat.format(
                    DateFormat.is24HourFormat(context) ? "EEE H:mm" : "EEE h:mm a", alarm.getTriggerTime()));
        }
        show(R.id.lollipop_alarm, alarmText);

        int carrierType = GlobalSettings.getCarrierTextType(context);
        String carrier = null;
        // AUTO takes the current network's operator name and CUSTOM takes the saved text. Any
        // other type leaves null, which hides the line, and so does an empty operator name.
        if (carrierType == GlobalSettings.LOCKSCREEN_CARRIER_TEXT_TYPE_AUTO) {
            carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getNetworkOperatorName();
        } else if (carrierType == GlobalSettings.LOCKSCREEN_CARRIER_TEXT_TYPE_CUSTOM) {
            carrier = GlobalSettings.getSavedCarrierText(context);
        }
        show(R.id.lollipop_carrier, carrier);
    }

    /**
     * Sets a line's text and hides it when the text is null or empty, so callers pass null to
     * remove a line. View.GONE also frees the line's space in the layout instead of leaving a
     * blank gap.
     */
    private void show(int id, String text) {
        TextView view = (TextView) panel.findViewById(id);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public Drawable getDefaultWallpaper() {
        // Loaded from the theme context's resources rather than from the host context.
        return getThemeContext().getResources().getDrawable(R.drawable.lollipop_wallpaper);
    }

    /** Plays R.raw.lock once it has loaded, on the stream the sound settings choose. */
    @Override
    public void playLockSound() {
        final Context context = getContext().getApplicationContext();
        // Holds at most one stream at a time, on the stream type the sound settings choose.
        lockSounds = new SoundPool(1, GlobalSettings.getStreamType(context), 0);
        lockSounds.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(final SoundPool pool, int sampleId, int status) {
                // Runs when the asynchronous load finishes. The volume is read here, so it follows
                // the setting at play time, and both channels get the same level; the sound plays
                // once at normal rate with no loop.
                float volume = GlobalSettings.getSoundVolume(context);
                pool.play(sampleId, volume, volume, 0, 0, 1.0f);
                // The sound is short; its pool is let go once it has played.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pool.release();
                    }
                }, 2000);
            }
        });
        // Loading is asynchronous and playback happens only in the listener, which is set
        // beforehand so it is in place before the load can finish.
        lockSounds.load(context, R.raw.lock, 1);
    }
}
