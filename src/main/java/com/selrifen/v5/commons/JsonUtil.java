package com.selrifen.v5.commons;

import android.text.TextUtils;

import com.selrifen.v5.model.PackagesModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

    /**
     * The packages of the payment settings; only the one with packageID when one is given.
     */
    public static List<PackagesModel> parsePackages(JSONObject jsonData, String packageID) throws JSONException {
        List<PackagesModel> packages = new ArrayList<>();
        JSONArray array = jsonData.getJSONArray("packages");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String id = item.getString("package_id");
            if (TextUtils.isEmpty(packageID) || packageID.equals(id)) {
                packages.add(new PackagesModel(id, item.getString("name"), item.getString("amount"),
                        item.getString("price"), item.optString("icon")));
            }
        }
        return packages;
    }
}
