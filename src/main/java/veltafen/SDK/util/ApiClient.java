/*
 * Posts JSON bodies through HttpUtils. For device registration it turns the JSON reply into a
 * response code and an API key held in ApiResult.
 */
package veltafen.SDK.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.util.HttpUtils;

public class ApiClient {
    /**
     * This is an inner class, not a static one, so creating it outside this class needs an
     * ApiClient instance.
     */
    public class ApiResult {
        public ApiResult(int ResponseCode, String API_Key) {
            this.apiKey = API_Key;
            this.responseCode = ResponseCode;
        }
        public int responseCode = -1;
        public String apiKey = null;
    }
    public ApiResult registerDevice(String url, JSONObject obj){
        HttpResponse resp = this.postJson( url,  obj);
        int code = -1;
        String API_key = null;
        try {
            // A null response from postJson throws here and ends in the general catch with code
            // -1.
            JSONObject jo = new JSONObject(EntityUtils.toString(resp.getEntity()));
            code = jo.getInt("Response_Code");
            if(code == 0) {
                API_key = jo.getString("API_Key");
            }
        } catch (JSONException e) {
            // A body that is not JSON, a missing Response_Code, or code 0 without API_Key all end
            // here with code 10 and a null key.
            code = 10;
            e.printStackTrace();
        }catch (Exception e1){
            e1.printStackTrace();
            code = -1;
        }



        return new ApiResult(code,API_key);
    }
    public HttpResponse postJson(String url, JSONObject obj) {

        HttpResponse resp = null;
        if (url == null || obj == null) {
            AppLogger.error("NULL PARAMATER ERROR");
            return resp;
        }

        try {
            AppLogger.infoWithTag("POST",obj.toString());
            resp = HttpUtils.post(url, obj);
        } catch (IOException e) {

            e.printStackTrace();
        } catch (Exception e) {

            e.printStackTrace();
        }
        return resp;
    }
}
