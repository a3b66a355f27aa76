package com.velvavex.host.api;

import com.a.a.j;
import com.a.a.l;
import com.a.a.n;
import com.a.a.p;
import com.google.a.f;
import com.google.a.t;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Decodes the response body into clazz with the given parser, then delivers the result to
 * listener.
 */
public class JsonRequest<T> extends n<T> {

	private final f gson;
	private final Class<T> clazz;
	private final p.b<T> listener;
	private final Map<String, String> params;

	/**
	 * Explicit params are used as sent. Null defers to m().
	 */
	public JsonRequest(final String url, final f gson, final Class<T> clazz,
					   final Map<String, String> params, final p.b<T> listener,
					   final p.a_2 errorListener) {
		// 1 = POST
		this(1, url, gson, clazz, params, listener, errorListener);
	}

	public JsonRequest(final int method, final String url, final f gson,
					   final Class<T> clazz, final Map<String, String> params,
					   final p.b<T> listener, final p.a_2 errorListener) {
		super(method, url, errorListener);
		this.gson = gson;
		this.clazz = clazz;
		this.params = params;
		this.listener = listener;
	}

	@Override
	protected Map<String, String> m() throws com.a.a.a_2 {
		// Subclasses such as BaseApiRequest override m() and bypass this.
		return params != null ? params : super.m();
	}

	@Override
	protected void a(final T response) {
		listener.a(response);
	}

	@Override
	protected p<T> a(final j response) {
		// Encoding and parse failures come back as an error result instead of escaping the
		// request.
		try {
			String json = new String(response.b,
					com.a.a.a.e.a(response.c));
			return p.a(gson.a(json, clazz),
					com.a.a.a.e.a(response));
		} catch (UnsupportedEncodingException e) {
			return p.a(new l(e));
		} catch (t e) {
			return p.a(new l(e));
		}
	}
}
