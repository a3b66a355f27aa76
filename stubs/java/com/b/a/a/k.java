package com.b.a.a;

/** Stand-in for an analytics service's content-view event (see a_2). */
public class k {
    String name;
    String type;

    public k a(String name) {
        this.name = name;
        return this;
    }

    public k b(String type) {
        this.type = type;
        return this;
    }
}
