package com.facebook.ads;

/** Stand-in ad listener (see a_2): error, loaded, clicked, impression. */
public interface d {
    void a(a_2 ad, c error);

    void a(a_2 ad);

    void b(a_2 ad);

    void c(a_2 ad);
}
