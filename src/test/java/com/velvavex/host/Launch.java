/*
 * Runs the app from its splash screen to the activity the splash starts, printing each screen's
 * visible view tree and writing it to a PNG. The stub server runs for the whole walk and is
 * stopped in finally, even when a step throws.
 */
package com.velvavex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvavex.host.app.SplashActivity;
import com.velvavex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: starts the program under Robolectric with the real manifest and
 * Application, from its launcher activity, with the stand-in API server on 127.0.0.1, and prints
 * what each screen shows: a view tree, and a PNG in target/. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {

  @Test public void start() throws Exception {
    // Port 0 lets the system choose a free port, and url() reports the one taken.
    StubServer server = StubServer.start(0);
    try {
      StubServerRule.pointAt(server.url());
      Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
      show(splash, "splash");
      // Five seconds of simulated time let the splash finish and start the next activity.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      Intent next = shadowOf(splash).getNextStartedActivity();
      // The next activity is built from the class the splash's intent names, with that same
      // intent, so it sees the same extras.
      Activity main = Robolectric.buildActivity(
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
          .setup().get();
      StubServerRule.await(() -> true);
      // Three more seconds of looper time pass before the capture.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
      show(main, "main");
    } finally {
      server.stop();
    }
  }

  private static void show(Activity activity, String name) throws Exception {
    View root = activity.getWindow().getDecorView();
    System.out.println("== " + activity.getClass().getSimpleName());
    dump(root, "");
    // A view that has not been laid out can be 0 by 0, which createBitmap rejects, so each side is
    // at least 1 px.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The target directory must already exist, or FileOutputStream throws.
    File png = new File("target", name + ".png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("   drawn to " + png.getPath());
  }

  private static void dump(View view, String indent) {
    // Invisible and gone views are skipped along with their whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
    // Ids without a resource entry, such as generated ones, make getResourceEntryName throw; the
    // line is then printed without a name.
    if (view.getId() > 0) {
      try {
        line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
      } catch (RuntimeException e) {
        // An id without a name.
      }
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      line.append(" \"").append(((TextView) view).getText()).append('"');
    }
    System.out.println(line);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        dump(group.getChildAt(i), indent + "  ");
      }
    }
  }
}
