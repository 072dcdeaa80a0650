/*
 * A Volley request whose params and headers come from the caller, optionally extended with a
 * timestamped signature. The body is parsed into a JSONObject on Volley's network thread and
 * handed to the listener on delivery. setNeedAuth must be called before the queue sends the
 * request, because getHeaders reads the flag when the headers are built.
 */
package com.priderex.caesar.sdk.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.priderex.caesar.sdk.util.MD5Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form params, sends the second map as HTTP headers, and hands the answer on as a JSONObject.
 */
public class FormRequestWithJSONResult extends Request<JSONObject> {

    private final String userId;
    private final String userKey;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final Response.Listener<JSONObject> listener;
    /**
     * False by default, so headers go out unchanged unless setNeedAuth(true) is called.
     */
    private boolean needAuth;

    // shouldCache: whether Volley may keep the answer in its cache.
    public FormRequestWithJSONResult(String userId, String userKey, int method, String url,
                                     Map<String, String> params, Map<String, String> headers,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener, boolean shouldCache) {
        super(method, url, errorListener);
        this.userId = userId;
        this.userKey = userKey;
        this.params = params;
        this.headers = headers;
        this.listener = listener;
        setShouldCache(shouldCache);
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        if (!needAuth) {
            return headers;
        }
        // The user's id and a signature by the same scheme as the report's.
        Map<String, String> authHeaders = new HashMap<>(headers);
        // Each call takes a new timestamp, so the signature changes per call. For example,
        // timestamp 123 and userId u sign "timestamp=123&userId=u&userKey=" followed by the key.
        String timestamp = String.valueOf(System.currentTimeMillis());
        authHeaders.put("userId", userId);
        authHeaders.put("timestamp", timestamp);
        authHeaders.put("signature", MD5Util.GetMD5Code("timestamp=" + timestamp + "&userId=" + userId + "&userKey=" + userKey));
        return authHeaders;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from Content-Type, falling back to UTF-8 when none is named.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // parseCacheHeaders builds the cache entry that Volley keeps when shouldCache is on.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A body that is not a JSON object, such as an array, becomes a ParseError for the
            // error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Runs on Volley's delivery thread, which is the main thread by default.
        listener.onResponse(response);
    }
}
