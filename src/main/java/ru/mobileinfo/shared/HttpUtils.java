package ru.mobileinfo.shared;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	/**
	 * Executes the request and returns the response body as text. The client takes the JVM's
	 * proxy settings (http.proxyHost / http.proxyPort). A failure or a status other than 200
	 * throws IOException.
	 */
	public static String readHttpResponseAsString(HttpGet request) throws IOException {
		CloseableHttpClient client = HttpClients.custom().useSystemProperties().build();
		try {
			CloseableHttpResponse response = client.execute(request);
			try {
				int status = response.getStatusLine().getStatusCode();
				if (status != HttpStatus.SC_OK)
					throw new IOException("HTTP " + status + " for " + request.getURI());
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}
}
