/*
 * Callback contract with three events that take no arguments.
 */
package com.velvavex.core.sdk;

/**
 * Told when the lock-screen pager starts moving, stops on a page and comes to rest.
 */
public interface OnPageMoveListener {
    void onBeginMoving();

    void onEndMoving();

    void onPagesRest();
}
