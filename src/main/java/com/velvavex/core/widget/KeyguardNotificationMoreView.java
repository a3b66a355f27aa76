/*
 * Shows a row made of a "+N" count view followed by one icon per held renderer. The renderer list
 * is kept sorted by the comparator. The icon for list position i is child i+1, because child 0 is
 * the count view. Every add, remove and update keeps the list and the child views in step.
 */
package com.velvavex.core.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvavex.core.R2;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.notification.NotificationRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KeyguardNotificationMoreView extends LinearLayout {
    /**
     * Raw comparator; while it is null, Collections.sort falls back to the natural ordering of the
     * elements.
     */
    private Comparator comparator;

    private ArrayList<NotificationRenderer> notifications = new ArrayList<>();

    private TextView countText;
    private LayoutInflater inflater;
    private int overflowColor;

    public KeyguardNotificationMoreView(Context context) {
        super(context);
        init(context);
    }

    public KeyguardNotificationMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KeyguardNotificationMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflater = LayoutInflater.from(context);
        // Inflated with no parent and added first, so the count view is always child 0.
        View view = inflater.inflate(R2.Layout.notification_more_count, null);
        countText = (TextView) view.findViewById(R2.Id.notification_more_count_text);
        addView(view);
        overflowColor = context.getResources().getColor(R2.Color.notification_overflow_content_color);
    }

    public void addNotification(NotificationRenderer renderer) {
        // The list holds each renderer at most once, and so do the icons.
        if (notifications.contains(renderer)) return;
        notifications.add(renderer);

        // Sorting after the add decides where the new icon goes; for example, sorting to position
        // 2 puts its icon at child 3.
        Collections.sort(notifications, comparator);

        int index = notifications.indexOf(renderer);

        addView(createIcon(renderer), index + 1);
        updateCount();
    }

    public void removeNotification(NotificationRenderer renderer) {
        if (notifications.contains(renderer)) {
            // The index is read before removal, because it locates the icon view to remove.
            int index = notifications.indexOf(renderer);
            notifications.remove(renderer);
            removeViewAt(index + 1);
            updateCount();
        }
    }

    /**
     * Changing the comparator does not reorder icons already shown.
     */
    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    /**
     * Re-sorts after a renderer's sort key may have changed. The icon is rebuilt only when the
     * renderer's position changes. If [A,B,C] becomes [A,C,B], child 2 is removed and B's icon is
     * added at child 3, which leaves the views as count, A, C, B.
     */
    public void updateNotification(NotificationRenderer renderer) {
        if (notifications.contains(renderer)) {
            int index = notifications.indexOf(renderer);
            Collections.sort(notifications, comparator);
            int newIndex = notifications.indexOf(renderer);

            if (index != newIndex) {
                removeViewAt(index + 1);
                addView(createIcon(renderer), newIndex + 1);
            }
        }
    }

    private void updateCount() {
        // Shows the number of held renderers, for example "+3". INVISIBLE at zero keeps the count
        // view's space in the row.
        countText.setText("+" + notifications.size());
        countText.setVisibility(notifications.size() > 0 ? VISIBLE : INVISIBLE);
    }

    private View createIcon(NotificationRenderer renderer) {
        View view = inflater.inflate(R2.Layout.notification_more_icon, null);
        ImageView iconView = (ImageView) view.findViewById(R2.Id.notification_more_icon_drawable);
        iconView.setImageDrawable(renderer.getIconDrawable(getContext()));

        // The multiply tint is applied only on Lollipop or later, as reported by
        // AppSettings.getSdkVersion.
        if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            iconView.setColorFilter(overflowColor, PorterDuff.Mode.MULTIPLY);
        }
        return view;
    }
}
