package com.velvavex.host.api;

import com.a.a.p;

/**
 * One object takes both the success and the error callback, so BaseApiRequest can pass it for
 * both.
 */
public interface ResponseListener<T> extends p.a_2, p.b<T> {
}
