/*
 * Shows a dialog whose fields and login and register buttons are looked up by name among the host
 * app's resources. A tap sends a login or a register request through HttpHelper, and both replies
 * go to one listener. On success it stores the user's id and name in HttpHelper's static fields
 * and in the "login" preferences, then closes the dialog; any other reply shows the wrong_login
 * text. onCreateView must run before onClick, since it sets every field the click reads.
 */
package com.dorretro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in, or registers a new user, and saves the login that BaseActivity loads.
 */
public class LoginFragment extends DialogFragment implements View.OnClickListener {

	private Resources res;
	private String packageName;
	private HttpHelper httpHelper;
	EditText email, password, userName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		res = getResources();
		packageName = getActivity().getPackageName();
		httpHelper = new HttpHelper(getActivity(), BaseActivity.DEV_MODE);
		getDialog().setTitle("Login");
		View v = inflater.inflate(res.getIdentifier("login_layout", "layout", packageName), container, false);
		email = (EditText) v.findViewById(res.getIdentifier("email", "id", packageName));
		password = (EditText) v.findViewById(res.getIdentifier("password", "id", packageName));
		userName = (EditText) v.findViewById(res.getIdentifier("username", "id", packageName));
		v.findViewById(res.getIdentifier("login", "id", packageName)).setOnClickListener(this);
		v.findViewById(res.getIdentifier("register", "id", packageName)).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		String emailString = email.getText().toString();
		String passwordString = password.getText().toString();
		// Any button other than login counts as register, so the user name field is read only on
		// that path.
		if (v.getId() == res.getIdentifier("login", "id", packageName)) {
			httpHelper.sendLogin(emailString, passwordString, loginListener, httpHelper.errorListener);
		} else {
			httpHelper.sendRegister(emailString, userName.getText().toString(), passwordString, "", loginListener, httpHelper.errorListener);
		}
	}

	/**
	 * A reply of {"error":0,"id":12,"username":"ann"} logs the user in.
	 */
	Response.Listener<String> loginListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// The reply can arrive after the dialog is gone; with no activity there is nothing to
			// save to or show.
			if (getActivity() == null) return;
			try {
				JSONObject reply = new JSONObject(response);
				if (reply.getInt("error") == 0) {
					HttpHelper.userID = reply.getLong("id");
					HttpHelper.userName = reply.getString("username");
					getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
							.putLong("id", HttpHelper.userID).putString("username", HttpHelper.userName).commit();
					dismiss();
					return;
				}
			} catch (JSONException e) {
				// A reply that is not JSON, or that lacks one of the fields read above, lands here
				// and then shows the toast below.
				e.printStackTrace();
			}
			Toast.makeText(getActivity(), getString(res.getIdentifier("wrong_login", "string", packageName)), Toast.LENGTH_SHORT).show();
		}
	};
}
