package com.b.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for an analytics service's named event with attributes (see a_2). */
public class l {
    final String name;
    final Map<String, String> attributes = new LinkedHashMap<>();

    public l(String name) {
        this.name = name;
    }

    public l a(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
