/*
 * Volley string request that sends a caller-supplied map as its form parameters and uses Volley's
 * default retry policy.
 */
package com.weltaria.app.common.net;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ParamsStringRequest extends StringRequest {

	private HashMap<String, String> params;
    
	public ParamsStringRequest(int requestType, String url,
            HashMap<String, String> params,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(requestType, url, listener, errorListener);
        this.params = params;
        setRetryPolicy(new DefaultRetryPolicy());
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // With a null map it falls back to the inherited getParams, which in Volley returns null
        // by default, so no form fields are sent.
        if(params!=null)
            return params;
        else
            return super.getParams();
    }
}
