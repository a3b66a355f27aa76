package com.velvavex.host.app.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.velvavex.core.sdk.LogUtil;

import java.lang.reflect.Method;

/**
 * Blocks the drawing thread of a 1x1 invisible window, because its view waits inside onDraw until
 * unblock(). Window changes run on the BlockHandler's looper.
 */
public class ScreenOnBlock {
  private WindowManager windowManager;
  private BlockView blockView;
  private boolean blocking;

  /*
  View whose onDraw waits on the drawing thread for as long as blocking is set.
   */
  private class BlockView extends View {
    public BlockView(Context context) {
      super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      LogUtil.i("ScreenOnBlock","onDraw start, mBlocking = " + blocking);
      // Loops rather than waiting once, so an interrupt or spurious wakeup waits again while
      // blocking is still set. The flag is read under the lock that unblock() notifies on, so
      // its notification can't fall between the check and the wait.
      synchronized (this) {
        while (blocking) {
          try {
            wait();
          } catch (InterruptedException ignored) {

          }
        }
      }
      LogUtil.i("ScreenOnBlock","onDraw end");
      super.onDraw(canvas);
    }
  }

  private Activity activity;
  private BlockHandler handler;
  private Handler messageHandler;

  public ScreenOnBlock(Activity activity) {
    this.activity = activity;
    HandlerThread thread = new HandlerThread("ScreenOnBlock");
    thread.start();
    handler = new BlockHandler(thread.getLooper());
    handler.owner = this;
    messageHandler = handler;
  }

  public void block() {
    if (blocking) {
      LogUtil.i("ScreenOnBlock", "already blocking.");
      return;
    }
    LogUtil.i("ScreenOnBlock", "block");
    blocking = true;
    // Removing first keeps only one add pending. The window is added 2000 ms after block(), and
    // unblock() within that time cancels the add.
    messageHandler.removeMessages(BlockHandler.ADD_WINDOW);
    // Add the blocking window after a short delay.
    messageHandler.sendEmptyMessageDelayed(BlockHandler.ADD_WINDOW, 2000);
  }

  public void unblock() {
    if (!blocking) {
      LogUtil.i("ScreenOnBlock", "currently not blocking.");
      return;
    }
    LogUtil.i("ScreenOnBlock", "unBlock");
    messageHandler.removeMessages(BlockHandler.ADD_WINDOW);
    // Cleared before notifyAll so the woken onDraw sees false and leaves its loop.
    blocking = false;
    // Before the window is first added there is no view, and nothing waits.
    if (blockView != null) {
      synchronized (blockView) {
        blockView.notifyAll();
      }
    }
  }

  public void dispose() {
    // Removal is queued ahead of the quit, so both run in that order on the handler's looper.
    handler.sendEmptyMessage(BlockHandler.REMOVE_WINDOW);
    handler.sendEmptyMessage(BlockHandler.QUIT_HANDLER);
  }

  private class BlockHandler extends Handler {
    private static final int ADD_WINDOW = 1001;
    private static final int REMOVE_WINDOW = 1002;
    private static final int QUIT_HANDLER = 1003;

    ScreenOnBlock owner;

    BlockHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case ADD_WINDOW:
          owner.windowManager = owner.activity.getWindowManager();
          // The window of an earlier block goes before the new one is added.
          if (owner.blockView != null) {
            try {
              owner.windowManager.removeView(owner.blockView);
            } catch (Exception e) {
              Log.e("ScreenOnBlock", "Exception removing blocking view.", e);
            }
          }
          owner.blockView = owner.new BlockView(owner.activity);
          WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                  WindowManager.LayoutParams.TYPE_APPLICATION);
          lp.setTitle("ScreenOnBlock");
          // Attaches to the activity's window token, obtained by reflection; it is null when that
          // fails.
          lp.token = owner.getActivityToken();
          // One pixel, zero alpha, not touchable and not focusable, so the window stays invisible
          // and input passes through.
          lp.height = 1;
          lp.width = 1;
          lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
          lp.alpha = 0.0f;
          try {
            owner.windowManager.addView(owner.blockView, lp);
          } catch (Exception e) {
            Log.e("ScreenOnBlock", "Exception adding blocking view.", e);
          }
          break;
        case REMOVE_WINDOW:
          try {
            owner.windowManager.removeView(owner.blockView);
          } catch (Exception e) {
            Log.e("ScreenOnBlock", "Exception removing blocking view.", e);
          }
          break;
        case QUIT_HANDLER:
          getLooper().quit();
          break;
      }
    }
  }

  private IBinder getActivityToken () {
    try {
      Method getActivityToken = Activity.class.getDeclaredMethod("getActivityToken");
      getActivityToken.setAccessible(true);
      return (IBinder) getActivityToken.invoke(activity);
    } catch (Exception e) {
      LogUtil.e("ScreenOnBlock", "", e);
      return null;
    }
  }
}
