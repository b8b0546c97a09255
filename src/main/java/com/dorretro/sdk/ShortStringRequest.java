package com.dorretro.sdk;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * The GET request of HttpHelper.sendGet; HttpHelper.clearQueue cancels exactly these.
 */
class ShortStringRequest extends StringRequest {

	ShortStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, listener, errorListener);
	}
}
