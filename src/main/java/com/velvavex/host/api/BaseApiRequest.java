/*
 * Base for the API's POST requests. Every subclass sends the same device and locale parameters
 * taken from ApiClient, and parses the reply with a Gson that reads only @Expose fields and maps
 * numeric booleans. Subclasses supply the URL and response class, and readRawResource loads
 * bundled raw text.
 */
package com.velvavex.host.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class BaseApiRequest<T extends BaseResponse> extends JsonRequest<T> {
	// reads booleans sent as numbers: 1 is true, anything else false
	private static class BooleanDeserializer implements JsonDeserializer<Boolean> {
		@Override
		public Boolean deserialize(final JsonElement json, final Type typeOfT,
				final JsonDeserializationContext context) throws JsonParseException {
			// For example 1 gives true, while 0 or 2 give false.
			return json.getAsInt() == 1;
		}
	}

	public BaseApiRequest(final String url, final Class<T> clazz,
			final ResponseListener<T> listener) {
		// Params are null so that JsonRequest falls back to getParams(), overridden below. The listener
		// serves both as success and error callback.
		super(url, createGson(), clazz, null, listener, listener);
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		Map<String, String> params = new HashMap<>(5);
		// These ApiClient values stay null until ApiClient.init has run.
		params.put("app_version", ApiClient.appVersion);
		params.put("api_version", ApiClient.apiVersion);
		params.put("density", ApiClient.density);
		params.put("resolution", ApiClient.resolution);
        // Locale is read per request, so a locale change applies to the next request sent.
        params.put("language", Locale.getDefault().getLanguage());
        params.put("country", Locale.getDefault().getCountry());
		params.put("support64bit", ApiClient.support64bit);
		
		return params;
	}
	
	/**
	 * Lines are appended without separators, so line breaks are lost; on an I/O error the text
	 * read so far is returned, which may be empty.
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
		
	protected static Gson createGson() {
		// Because only @Expose fields are read, fields without the annotation, such as statusCode
		// in BaseResponse, are never set by parsing.
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapter(Boolean.class, new BooleanDeserializer())
				.create();
	}
}
