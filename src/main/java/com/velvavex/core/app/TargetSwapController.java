/*
 * Swaps two overlaid layouts only after the newly shown one has drawn. show() makes source visible
 * and waits for its next draw before hiding target, and hide() does the reverse. Each
 * DrawCallbackLayout runs and clears its pending callbacks from a message posted after
 * dispatchDraw, so each registered callback fires once, and the listener is told which layout
 * remains visible.
 */
package com.velvavex.core.app;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvavex.core.sdk.LogUtil;

import java.util.ArrayList;

public class TargetSwapController
{

    public static class DrawCallbackLayout extends RelativeLayout
    {

        /**
         * Set only by the controller's constructor, on the layout passed as target; it is read
         * only for log labels.
         */
        boolean isSource;
        interface ShownCallback
        {
            void onShown();
        }

        @Override
        protected void dispatchDraw(Canvas canvas)
        {
            super.dispatchDraw(canvas);

            LogUtil.i(TAG, (isSource ? "source " : "target ") + "finish drawing. " +
                    ", window visibility = " + getWindowVisibility() +
                    ", callback size = " + callbacks.size());

            // Posted rather than run inline so the callbacks, which change visibility and
            // invalidate, run after the draw pass. Clearing the list makes each registration fire
            // once.
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    for (int i = 0; i < callbacks.size(); ++i)
                    {
                        ShownCallback c = callbacks.get(i);
                        c.onShown();
                    }
                    callbacks.clear();
                }
            }, 0);
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility)
        {
            super.onWindowVisibilityChanged(visibility);
            LogUtil.i(TAG, "onWindowVisibilityChanged, visibility = " + visibility +
                    ", time = " + SystemClock.uptimeMillis());
        }

        private ArrayList<ShownCallback> callbacks = new ArrayList<>();

        public DrawCallbackLayout(Context context)
        {
            super(context);
        }

        public void addCallback(ShownCallback callback)
        {
            callbacks.add(callback);
        }

        @Override
        public void setVisibility(int visibility)
        {
            super.setVisibility(visibility);
            View rootView = getRootView();
            LogUtil.i(TAG, (isSource ? "source" : "target") + " setVisibility, visibility = " + visibility +
                    ", rootView = " + rootView);
        }

        /**
         * Removing a callback that is not registered has no effect.
         */
        public void removeCallback(ShownCallback callback)
        {
            callbacks.remove(callback);
        }
    }

    private static final String TAG = TargetSwapController.class.getSimpleName();

    private final DrawCallbackLayout target;
    private final DrawCallbackLayout source;

    public TargetSwapController(DrawCallbackLayout target, DrawCallbackLayout source)
    {
        this.target = target;
        this.source = source;
        // Affects only the labels in the log lines.
        this.target.isSource = true;
    }

    /**
     * Registered on source by show(); once source has drawn, target is hidden and the listener
     * receives source.
     */
    private DrawCallbackLayout.ShownCallback sourceShownCallback = new DrawCallbackLayout.ShownCallback()
    {
        @Override
        public void onShown()
        {
            LogUtil.i(TAG, "target shown.");
            target.setVisibility(View.INVISIBLE);
            target.invalidate();
            if (listener != null)
            {
                listener.onSwapped(source);
            }
        }
    };

    /**
     * Registered on target by hide(); once target has drawn, source is hidden and the listener
     * receives target.
     */
    private DrawCallbackLayout.ShownCallback targetShownCallback = new DrawCallbackLayout.ShownCallback()
    {
        @Override
        public void onShown()
        {
            LogUtil.i(TAG, "source shown.");
            source.setVisibility(View.INVISIBLE);
            source.invalidate();
            if (listener != null)
            {
                listener.onSwapped(target);
            }
        }
    };

    private SwapListener listener;


    /**
     * Pending callbacks from an earlier show or hide are removed from both layouts first, so only
     * the latest request completes and repeated calls never register a callback twice.
     */
    public void show()
    {
        LogUtil.i(TAG, "showTarget");
        source.setVisibility(View.VISIBLE);
        source.invalidate();

        target.removeCallback(targetShownCallback);
        source.removeCallback(sourceShownCallback);

        source.addCallback(sourceShownCallback);
    }

    /**
     * Mirror of show(): target is made visible, and source is hidden once target has drawn.
     */
    public void hide()
    {
        LogUtil.i(TAG, "hideTarget");
        target.setVisibility(View.VISIBLE);
        target.invalidate();

        source.removeCallback(sourceShownCallback);
        target.removeCallback(targetShownCallback);

        target.addCallback(targetShownCallback);
    }

    public void setListener(SwapListener listener)
    {
        this.listener = listener;
    }

    public interface SwapListener
    {
        void onSwapped(DrawCallbackLayout source);
    }
}
