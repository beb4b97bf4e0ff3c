package com.selrifen.v5.commons;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Reads the SDK server's JSON answers.
 */
public class JsonUtil {

    /**
     * The JSON body of a successful answer, or null when there is none or it is not JSON.
     */
    public static JSONObject getResponseData(Response<ResponseBody> response) {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            return null;
        }
        try {
            return new JSONObject(response.body().string());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
