/*
 * Joins Volley's success and error listener types so that one object, as BaseApiRequest passes,
 * receives both outcomes.
 */
package com.velvavex.host.api;

import com.android.volley.Response;

public interface ResponseListener<T> extends Response.ErrorListener, Response.Listener<T> {
}
