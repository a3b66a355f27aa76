package group.pals.android.lib.ui.lockpattern.b;

import android.content.Context;

/**
 * Stand-in for the lock-pattern library's settings (see LockPatternActivity): the stealth-mode
 * flag, under which the drawn pattern is not shown.
 */
public class a_2 {
    public static boolean a(Context context) {
        return context.getSharedPreferences("group.pals.android.lib.ui.lockpattern",
                Context.MODE_MULTI_PROCESS).getBoolean("stealth_mode", false);
    }

    public static void a(Context context, boolean stealthMode) {
        context.getSharedPreferences("group.pals.android.lib.ui.lockpattern",
                Context.MODE_MULTI_PROCESS).edit().putBoolean("stealth_mode", stealthMode).commit();
    }
}
