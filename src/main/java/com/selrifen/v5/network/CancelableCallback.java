/*
 * Adapts Retrofit's Callback to two simpler abstract methods. Any response, successful or not,
 * goes to onSuccess. A transport failure is logged with the request URL under the tag and then
 * passed to onFailure(Throwable).
 */
package com.selrifen.v5.network;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback for the SDK's calls; the tag names the screen that made the call.
 */
public abstract class CancelableCallback<T> implements Callback<T> {
    private final Object tag;

    public CancelableCallback() {
        this(null);
    }

    public CancelableCallback(Object tag) {
        this.tag = tag;
    }

    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onFailure(Throwable error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Non-2xx answers also arrive here, so callers check response.isSuccessful() themselves,
        // as JsonUtil.getResponseData does.
        onSuccess(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable error) {
        // Without a tag, String.valueOf gives the log tag "null".
        Log.e(String.valueOf(tag), "request failed: " + call.request().url(), error);
        onFailure(error);
    }
}
