package com.velvavex.host.api;

import android.content.Context;

import com.google.a.f;
import com.google.a.g;
import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.p;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base for API calls. Every request posts the shared device parameters, and the reply is parsed by
 * the object from createGson.
 */
public abstract class BaseApiRequest<T extends BaseResponse> extends JsonRequest<T> {
	// reads booleans sent as numbers: 1 is true, anything else false
	private static class BooleanDeserializer implements k<Boolean> {
		@Override
		public Boolean b(final l json, final Type typeOfT,
				final j context) throws p {
			// Example: 1 gives true, while 0 or 2 give false.
			return json.e() == 1;
		}
	}

	public BaseApiRequest(final String url, final Class<T> clazz,
			final ResponseListener<T> listener) {
		// Params are null so that JsonRequest falls back to m(), overridden below. The listener
		// serves both as success and error callback.
		super(url, createGson(), clazz, null, listener, listener);
	}

	/**
	 * Seven parameters, read when the request is sent. Before ApiClient.init, five of them are
	 * null.
	 */
	@Override
	protected Map<String, String> m() throws com.a.a.a_2 {
		Map<String, String> params = new HashMap<>(5);
		params.put("app_version", ApiClient.appVersion);
		params.put("api_version", ApiClient.apiVersion);
		params.put("density", ApiClient.density);
		params.put("resolution", ApiClient.resolution);
        params.put("language", Locale.getDefault().getLanguage());
        params.put("country", Locale.getDefault().getCountry());
		params.put("support64bit", ApiClient.support64bit);
		
		return params;
	}
	
	/**
	 * Lines are joined with no separator between them. After a read error the text read so far is
	 * returned, possibly empty.
	 */
	protected static String readRawResource(Context context, int resourceId) {
		StringBuilder body = new StringBuilder("");
		try {
			InputStream inputStream = context.getResources().openRawResource(
					resourceId);
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			String nextLine;
			while ((nextLine = bufferedReader.readLine()) != null) {
				body.append(nextLine);
			}
			inputStream.close();
			inputStreamReader.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return body.toString();
	}
		
	/**
	 * Registers BooleanDeserializer so every Boolean field accepts numeric values.
	 */
	protected static f createGson() {
		return new g().a()
				.a(Boolean.class, new BooleanDeserializer())
				.b();
	}
}
