/*
 * Sends a Volley POST to the url; Volley encodes the map returned by getParams as the form body,
 * and replies and errors go to the given listeners.
 */
package com.dorretro.sdk;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A form POST whose parameters are the given map.
 */
class PostRequest extends StringRequest {

	private Map<String, String> params;

	PostRequest(Map<String, String> params, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, listener, errorListener);
		this.params = params;
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}
}
