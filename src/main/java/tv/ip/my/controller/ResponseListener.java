/*
 * Adapts OkHttp replies into one JSON object and routes it by status code. The object has a
 * "header" member mapping each header name to its value and a "body" member holding the parsed
 * object or array, or an empty object. Codes 200 to 399 go to onSuccess; codes from 400, transport
 * failures and exceptions raised while parsing or inside onSuccess go to onError. The request's
 * tag is cast to NotificationType and handed to both callbacks, so requests using this listener
 * must be tagged with that type. T is cast unchecked: success receives the wrapper JSONObject,
 * while the HTTP error path receives the raw body string.
 */
package tv.ip.my.controller;

import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.util.NotificationParams;

public abstract class ResponseListener<T> implements Callback {
	@Override
	public void onFailure(Call call, IOException e) {

		if (AppController.DEBUG) {
			Log.e("OKHTTPLOG", "ResponseListener - onFailure: " + e.getMessage());
		}
		// With no reply at all, the response argument is null and the ResponseError wraps the
		// IOException.
		onError(new ResponseError(e), null, (NotificationParams.NotificationType)call.request().tag());
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException
	{
		final ResponseBody responseBody = response.body();
		final Headers responseHeaders = response.headers();
		int response_code = response.code();

		// A tag of any other type throws ClassCastException here; an untagged request yields null.
		NotificationParams.NotificationType notificationType = (NotificationParams.NotificationType) call.request().tag();

		String response_string = "";

		// The body can be read only once, so everything below works from response_string.
		if (responseBody != null) response_string = responseBody.string();
		if (AppController.DEBUG) {
			Log.d("OKHTTPLOG", "requestJsonObject: onResponse X-Sequence-Number: " + responseHeaders.get("X-Sequence-Number") + " response: " + response_string);
		}

		int strlen = response_string.length();
		JSONObject responseJsonObj = new JSONObject();

		JSONObject headerJsonObj = new JSONObject();
		// JSONObject.put overwrites, so for a repeated header name only the last value survives;
		// two Set-Cookie headers leave just the second.
		for (int i = 0; i < responseHeaders.size(); i++) {
			try {
				headerJsonObj.put(responseHeaders.name(i), responseHeaders.value(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			responseJsonObj.put("header", headerJsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Set once onError is reached, so an exception it throws does not reach it again.
		boolean errorTold = false;
		try {
			// The first character picks the parse: "" gives {}, "{"a":1}" gives an object, "[1]"
			// gives an array, and "OK" or " {...}" with leading whitespace gives an empty object.
			if (strlen == 0) {
				responseJsonObj.put("body", new JSONObject());
			} else {
				char firstChar = response_string.charAt(0);
				switch (firstChar) {
					case '{':
						responseJsonObj.put("body", new JSONObject(response_string));
						break;
					case '[':
						responseJsonObj.put("body", new JSONArray(response_string));
						break;
					default:
						responseJsonObj.put("body", new JSONObject());
						break;
				}
			}
			// Codes below 200 match no branch, so neither callback runs for them.
			if (response_code >= 200 && response_code < 300) {
				//success
				onSuccess((T) responseJsonObj, notificationType);
			} else if (response_code >= 300 && response_code < 400) {
				//redirect
				onSuccess((T) responseJsonObj, notificationType);
			} else if (response_code >= 400) {
				if (AppController.DEBUG) {
					Log.e("OKHTTPLOG", "requestJsonObject: onError: " + response_code + " response: " + response_string);
				}

				errorTold = true;
				// Unlike success, the error callback receives the unparsed body string as its
				// response.
				onError(new ResponseError(response_code, response.message(), response_string), (T)response_string, notificationType);
			}
		} catch (Exception e) {
			// Parse errors and exceptions thrown by onSuccess reach onError, with the reply's code
			// and raw body; one thrown by onError is only logged.
			if (AppController.DEBUG) {
				Log.e("OKHTTPLOG", "requestJsonObject: onError: " + response_code + " response: " + response_string + " - " + e.getMessage());
			}
			if (Fabric.isInitialized()) {
				Crashlytics.logException(e);
				Crashlytics.log(Log.ERROR, "OKHTTPLOG", e.getMessage());
			}
			if (!errorTold)
				onError(new ResponseError(response_code, e.toString(), response_string), (T)response_string, notificationType);
		}
	}
	/**
	 * Empty by default, so subclasses that do not override it ignore errors.
	 */
	public void onError(@Nullable ResponseError error, @Nullable T response, NotificationParams.NotificationType notificationType) {}
	/**
	 * A JSONException thrown here is caught by onResponse and reported through onError.
	 */
	public abstract void onSuccess(T response, NotificationParams.NotificationType notificationType) throws JSONException;
}
