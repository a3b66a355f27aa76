/*
 * Fetches a broadcast from a server on a pool thread, parses it with Gson into a BroadcastBeanV1,
 * and hands it to the callback as a Bundle. Global and per-app queries share one path.
 * fetchBroadcast checks the URL and connectivity first. The background step then downloads a
 * language list, followed by one language-specific JSON file. The post-execute step turns fetch
 * errors and bad content into negative codes. serialize and deserialize convert between a Bundle
 * and its JSON text through the same bean, so both sides use the same field names.
 */
package com.velvavex.core.broadcast.v1;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velvavex.core.broadcast.BroadcastFetcher;
import com.velvavex.core.broadcast.BroadcastInfo;
import com.velvavex.core.broadcast.BroadcastUrlProvider;
import com.velvavex.core.broadcast.ThreadPoolTask;
import com.velvavex.core.network.NetworkFetcher;
import com.velvavex.core.sdk.LogUtil;

import java.util.Locale;

public class RemoteBroadcastQuery extends BroadcastFetcher {

    public RemoteBroadcastQuery(Context context, BroadcastUrlProvider provider) {
        super(context, provider);
    }

    @Override
    public void queryGlobal(final String baseUrl, final QueryCallback callback) {
        LogUtil.i(TAG, "start onQueryGlobalBroadcastFromServer(), baseUrl=" + baseUrl);
        fetchBroadcast(baseUrl, callback);
    }

    @Override
    public void queryApp(final String baseUrl, final QueryCallback callback) {
        LogUtil.i(TAG, "start onQueryAppBroadcastFromServer(), baseUrl=" + baseUrl);
        fetchBroadcast(baseUrl, callback);
    }

    /**
     * An empty base URL fails at once with -6, and no network fails with -9. Both happen on the
     * calling thread, before any task is started.
     */
    private void fetchBroadcast(final String baseUrl, final QueryCallback callback) {
        if (TextUtils.isEmpty(baseUrl)) {
            callback.onQueryFailed(-6);
            return;
        }

        if (!NetworkFetcher.isNetworkAvailable(context)) {
            callback.onQueryFailed(-9);
            return;
        }

        new ThreadPoolTask<Void, Void, BroadcastInfo>() {
            @Override
            protected BroadcastInfo doInBackground(Void... params) {
                return fetchLocalizedBroadcast(params);
            }

            @Override
            protected void onPostExecute(BroadcastInfo info) {
                deliverResult(info);
            }

            // The device language is lowercased with an English locale, and an empty language
            // becomes "en". baseUrl is joined with no separator, so it must end with its own
            // slash. Example: with language "fr" and a list of ["en","de"], the request goes to
            // baseUrl + "broadcast_v1_en.json". With "de" it goes to baseUrl +
            // "broadcast_v1_de.json".
            protected BroadcastInfo fetchLocalizedBroadcast(Void... params) {
                BroadcastInfo info = null;
                final String language = Locale.getDefault().getLanguage();
                final String languageLowerCase = TextUtils.isEmpty(language) ? "en" : language.toLowerCase(Locale.ENGLISH);
                StringBuffer buf = new StringBuffer(100);
                String languageListUrl = buf.append(baseUrl).append("broadcast_v1_languages.json").toString();
                BroadcastInfo listInfo = NetworkFetcher.fetch(languageListUrl, null);
                // A nonzero serialNumber on a fetch result marks a failed fetch. On success,
                // message holds the response body.
                if (listInfo.serialNumber != 0) {
                    // A failed language-list fetch is reported as -1, not as the fetch's own code,
                    // and no broadcast file is requested.
                    info = new BroadcastInfo(-1, "");
                } else {
                    LogUtil.i(TAG, "supported languages: " + listInfo.message);

                    boolean exists = false;
                    try {
                        Gson gson = new Gson();
                        String[] array = gson.fromJson(listInfo.message, String[].class);
                        if (array != null) {
                            for (String item : array) {
                                if (languageLowerCase.equals(item)) {
                                    exists = true;
                                    break;
                                }
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        // A malformed list leaves exists false, so the English file is still
                        // fetched rather than failing.
                        e.printStackTrace();
                    }
                    LogUtil.i(TAG, "Language " + languageLowerCase + " supported: " + exists);

                    // Fall back to English when the current language is not offered
                    String suffix = exists ? languageLowerCase : "en";

                    StringBuilder builder = new StringBuilder(100);
                    String url = builder.append(baseUrl).append("broadcast_v1_").append(suffix).append(".json").toString();

                    LogUtil.i(TAG, "Broadcast get: url=" + url);
                    info = NetworkFetcher.fetch(url, null);
                }
                return info;
            }

            // A fetch error code is passed straight to onQueryFailed. Otherwise the body must
            // parse to a bean. Gson gives null for an empty body, which reports -3. Invalid JSON
            // reports -4, and a serial number of zero or below reports -7. Only a positive serial
            // number reaches onQueryResult.
            protected void deliverResult(BroadcastInfo info) {
                super.onPostExecute(info);
                if (info.serialNumber != 0) {
                    callback.onQueryFailed(info.serialNumber);
                } else {
                    try {
                        Gson gson = new Gson();
                        BroadcastBeanV1 bean = gson.fromJson(info.message, BroadcastBeanV1.class);
                        if (bean == null) {
                            callback.onQueryFailed(-3);
                        } else {
                            if (bean.serialNumber <= 0) {
                                callback.onQueryFailed(-7);
                            } else {
                                callback.onQueryResult(bean.toBundle());
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        callback.onQueryFailed(-4);
                    }
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // A cancelled task reports -5 to the callback.
                callback.onQueryFailed(-5);
            }
        }.executeOnPool((Void) null);

    }

    @Override
    protected Bundle deserialize(String content) {
        // Returns null when Gson rejects the content as invalid JSON, so callers must check for
        // null.
        Bundle bundle = null;
        try {
            Gson gson = new Gson();
            BroadcastBeanV1 bean = gson.fromJson(content, BroadcastBeanV1.class);
            bundle = bean.toBundle();
        } catch (JsonSyntaxException ignored) { }
        return bundle;
    }

    @Override
    protected String serialize(Bundle bundle) {
        // Only the six known keys are read back, so any other Bundle entries are dropped from the
        // JSON.
        BroadcastBeanV1 bean = BroadcastBeanV1.fromBundle(bundle);
        Gson gson = new Gson();
        return gson.toJson(bean);
    }

}
