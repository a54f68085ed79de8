/*
 * Builds a form-parameter list for one URL and fetches the response body as a string over Apache
 * HttpClient. executeHttpPost sends the parameters added with addParam as a UTF-8 url-encoded form
 * body, while executeHttpGet requests the url as given. Both read the reply line by line into a
 * single string. toString renders the url with its parameters for display.
 */
package ncom.analytics.util;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

public class URLHandler {

	private String url = null;
	/**
	 * Keeps insertion order and allows duplicate names; the context constructor puts device first.
	 */
	List<NameValuePair> params = null;

	public URLHandler(Context context, String url) {
		this.url = url;
		params = new ArrayList<NameValuePair>(2);

		// Adds the device's Android ID as the "device" parameter.
		addParam("device", Settings.Secure.getString(
				context.getContentResolver(), Settings.System.ANDROID_ID));
	}

	public URLHandler(String url) {
		this.url = url;
		params = new ArrayList<NameValuePair>(2);
	}

	public boolean addParam(String name, String value) {
		return params.add(new BasicNameValuePair(name, value));
	}

	public boolean addParam(String name, int value) {
		// The int is rendered in decimal, so 5 becomes "5".
		return params.add(new BasicNameValuePair(name, value + ""));
	}

	public String executeHttpGet() throws Exception {
		String page = "";
		BufferedReader reader = null;
		// No catch block here: URI syntax, protocol and I/O errors reach the caller, unlike in
		// executeHttpPost.
		try {
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
					"android");

			HttpGet request = new HttpGet();
			request.setHeader("Content-Type",
					"text/plain; charset=utf-8");
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			reader = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));

			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			// readLine strips line endings, so each line gets the platform separator back; a
			// two-line body comes back with a trailing separator after its last line too.
			while ((line = reader.readLine()) != null) {
				sb.append(line + NL);
				System.out.print(sb);
			}

			reader.close();

			page = sb.toString();
			System.out.println(page + "page");
		} finally {
			// Covers the case where reading threw before the explicit close; closing an already
			// closed reader has no further effect.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					C.log(e.toString(), "ERROR");
				}
			}
		}

		return page;
	}

	public String executeHttpPost() throws Exception {
		String page = "";
		BufferedReader reader = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);

			// Encodes the parameter list as name=value pairs joined by &, for example
			// device=abc&id=5.
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse response = client.execute(post);

			reader = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));

			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				sb.append(line + NL);
				System.out.print(sb);
			}
			reader.close();

			page = sb.toString();
			C.log(page, "page");
		} catch (ClientProtocolException e) {
			C.log(e.toString(), "ERROR");
			return "";
		} catch (IOException e) {
			C.log(e.toString(), "ERROR");
			return "";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					C.log(e.toString(), "ERROR");
				}
			}
		}

		return page;
	}

	@Override
	public String toString() {
		String result = url;

		// Each pair is appended as /name/value, so base with device=abc and id=5 gives
		// base/device/abc/id/5; values are not encoded.
		if (params.size() > 0) {
			for (int i = 0; i < params.size(); i++) {
				result += "/" + params.get(i).getName() + "/"
						+ params.get(i).getValue();
			}
		}

		return result;
	}
}
