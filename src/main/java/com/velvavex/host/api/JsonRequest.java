/*
 * Volley request that posts form parameters and turns the response body into an object of the
 * given class using the supplied Gson. The body is decoded with the charset from the response
 * headers, and the cache headers are attached to the result. Encoding or JSON syntax failures
 * become a ParseError for the error listener, while parsed objects go to the success listener.
 */
package com.velvavex.host.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class JsonRequest<T> extends Request<T> {

	private final Gson gson;
	private final Class<T> clazz;
	private final Response.Listener<T> listener;
	private final Map<String, String> params;

	/**
	 * Explicit params are used as sent. Null defers to getParams().
	 */
	public JsonRequest(final String url, final Gson gson, final Class<T> clazz,
					   final Map<String, String> params, final Response.Listener<T> listener,
					   final Response.ErrorListener errorListener) {
		// 1 = POST
		this(1, url, gson, clazz, params, listener, errorListener);
	}

	public JsonRequest(final int method, final String url, final Gson gson,
					   final Class<T> clazz, final Map<String, String> params,
					   final Response.Listener<T> listener, final Response.ErrorListener errorListener) {
		// The Volley base holds the method, the URL and the error listener.
		super(method, url, errorListener);
		this.gson = gson;
		this.clazz = clazz;
		this.params = params;
		this.listener = listener;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Subclasses such as BaseApiRequest override getParams() and bypass this.
		return params != null ? params : super.getParams();
	}

	@Override
	protected void deliverResponse(final T response) {
		listener.onResponse(response);
	}

	@Override
	protected Response<T> parseNetworkResponse(final NetworkResponse response) {
		try {
			// Volley's HttpHeaderParser supplies its default charset when the headers name none.
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// Cache headers come from the same response, so Volley can reuse it under its cache
			// rules.
			return Response.success(gson.fromJson(json, clazz),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}
}
