/*
 * Pulls pieces out of a RemoteViews by reflection: its private action list, and from each action
 * its view id and PendingIntent. The public methods name the field and the action class. When
 * given a string, readField looks the class up by name, then walks from that class up the
 * superclass chain until some class declares the field. A missing class or an unreadable field is
 * logged, a missing field is not, and all three give null, which the callers turn into 0 or null.
 */
package com.velvavex.core.notification;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import com.velvavex.core.sdk.LogUtil;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Reads RemoteViews' hidden action list and the fields of its actions by reflection. Any failure
 * gives null or 0.
 */
public class RemoteViewsReflector {
    private static final String TAG = "RemoteViewsReflector";

    public static List getActions(RemoteViews remoteViews) {
        Object actions = readField(RemoteViews.class, remoteViews, "mActions");
        return actions instanceof List ? (List) actions : null;
    }

    /** The action's view id, a field of the named action class or one of its superclasses. */
    public static int getViewId(Object action, String actionClassName) {
        Object viewId = readField(actionClassName, action, "viewId");
        return viewId instanceof Integer ? (Integer) viewId : 0;
    }

    public static PendingIntent getPendingIntent(Object action, String actionClassName) {
        Object intent = readField(actionClassName, action, "pendingIntent");
        return intent instanceof PendingIntent ? (PendingIntent) intent : null;
    }

    private static Object readField(String className, Object target, String name) {
        try {
            return readField(Class.forName(className), target, name);
        } catch (ClassNotFoundException e) {
            LogUtil.e(TAG, "no class " + className, e);
            return null;
        }
    }

    private static Object readField(Class<?> type, Object target, String name) {
        // The first class in the chain that declares the name wins, so a subclass field hides a
        // superclass field of the same name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            } catch (Exception e) {
                LogUtil.e(TAG, "cannot read " + name, e);
                return null;
            }
        }
        return null;
    }
}
