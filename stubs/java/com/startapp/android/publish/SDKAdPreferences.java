package com.startapp.android.publish;

/** Stand-in targeting preferences (see StartAppSDK). */
public class SDKAdPreferences {
    public enum Gender { FEMALE, MALE }

    /**
     * Ignored; real setter keeps it.
     */
    public SDKAdPreferences setAge(int age) {
        return this;
    }

    public SDKAdPreferences setGender(Gender gender) {
        return this;
    }
}
