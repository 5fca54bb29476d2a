package app.net.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HttpUtils {

	/**
	 * Posts the JSON body to the url and returns the response, whose entity is still to be read.
	 */
	@SuppressWarnings("deprecation")
	public static HttpResponse post(String url, JSONObject body) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		// A new client is made on every call. The caller reads or consumes the entity.
		return new DefaultHttpClient().execute(post);
	}
}
