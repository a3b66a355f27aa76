/*
 * Single-method contract letting callers ask an object whether isLoadable holds.
 */
package com.velvavex.host.app;

public interface Loadable {
    boolean isLoadable();
}
