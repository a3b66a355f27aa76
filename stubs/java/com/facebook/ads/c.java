package com.facebook.ads;

/** Stand-in ad error (see a_2): code a(), message b(). */
public class c {
    private final int code;
    private final String message;

    public c(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
