package com.velvavex.host;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.util.ProcessUtil;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the program under Robolectric with the real manifest and
 * Application and prints what it shows. Not part of the test run.
 */
public class Launch extends AppTest {

  @Test public void start() {
    VelvaVexApplication app = (VelvaVexApplication) RuntimeEnvironment.getApplication();
    System.out.println("Started " + app.getClass().getName() + " in process "
        + ProcessUtil.getProcessName(app) + " (no launcher screen yet: the Application only).");
    System.out.println("Analytics: " + AnalyticsTracker.getInstance().getClass().getSimpleName());
    for (ThemeInfo theme : ThemeManager.getInstance(app).getThemes()) {
      System.out.println("Theme: " + theme.packageName + " " + theme.getTitle(app)
          + (theme.isDefault ? " (default)" : ""));
    }
  }
}
