package com.applovin.c;

import java.util.List;

/** Stand-in native-ads listener (see com.applovin.d.q): loaded, failed. */
public interface b {
    void a(List list);

    void b(int errorCode);
}
