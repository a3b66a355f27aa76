package com.applovin.d;

/** Stand-in postback listener (see q): success, failure. */
public interface o {
    void a(String url);

    void a(String url, int errorCode);
}
