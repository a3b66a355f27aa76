/*
 * Two-part contract: the keyguard side runs the check and reports its outcome through the nested
 * OnSecurityResult, by calling onSuccess or onFailed.
 */
package com.velvavex.core.sdk;

/**
 * Asks the keyguard to check the user's pattern or PIN, if one is set.
 */
public interface KeyguardSecurityCallback {
    interface OnSecurityResult {
        void onSuccess();

        void onFailed();
    }

    /**
     * @param finishAfterUnlock whether the lock screen closes once the check succeeds
     */
    void authenticate(boolean finishAfterUnlock, OnSecurityResult result);
}
