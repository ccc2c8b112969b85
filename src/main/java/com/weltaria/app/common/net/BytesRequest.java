package com.weltaria.app.common.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * GET request that hands the raw response body to the listener without decoding it.
 */
public class BytesRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;

    /**
     * Static, so parsing is serialized across every BytesRequest instance, not just within one.
     */
    private static final Object LOCK = new Object();

    /**
     * Creates a new GET request.
     * 
     * @param url URL to fetch the file at
     * @param listener Listener to receive the file response
     * @param errorListener Error listener, or null to ignore errors
     */
    public BytesRequest(String url, Response.Listener<byte[]> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Serialize all requests
        synchronized (LOCK) {
            try {
                // A body-less response becomes a ParseError, so the listener never receives null.
                if(response.data != null){
                    // The cache headers decide whether and how long Volley keeps this body in its
                    // own cache.
                    return Response.success(response.data,
                            HttpHeaderParser.parseCacheHeaders(response));
                }else{
                    return Response.error(new ParseError(response));
                }
            } catch (OutOfMemoryError e) {
                VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());
                return Response.error(new ParseError(e));
            }
        }
    }

    @Override
    protected void deliverResponse(byte[] response) {
        deliverBytes(response);
    }

    /**
     * Hook for subclasses to change delivery; Volley calls deliverResponse on its delivery thread.
     */
    protected void deliverBytes(byte[] response) {
        listener.onResponse(response);
    }
}
