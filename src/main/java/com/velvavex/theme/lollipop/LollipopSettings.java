package com.velvavex.theme.lollipop;

import android.app.Activity;

/**
 * Settings screen of the default theme.
 */
public class LollipopSettings extends Activity {
}
