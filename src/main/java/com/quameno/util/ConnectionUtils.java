/*
 * Opens HTTP(S) connections, probes whether a URL is reachable, sends query requests, posts form
 * payloads and uploads files as multipart requests. postRequest routes on the URL scheme to
 * postHttpRequest or postHttpsRequest, which open their connection through openHttpConnection or
 * openHttpsConnection. If the primary attempt fails, the post and upload methods retry once
 * against a backup URL by calling themselves with a null backup, so there is never more than one
 * fallback. No fields are shared; the only shared state is the JVM system properties that the post
 * methods set.
 */
package com.quameno.util;

import android.util.Log;

import com.quameno.service.dto.FileUpload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ConnectionUtils {

	/**
	 * Builds the connection without connecting, since the socket opens on the first request call,
	 * and sets a 60-second read timeout that callers may override. A non-HTTP URL fails the cast
	 * with a ClassCastException.
	 */
	public static HttpURLConnection openHttpConnection(String urlString) throws Exception {
		HttpURLConnection con = null;
		try {
			URL url = new URL(urlString);

			// Open a HTTP connection to the URL
			con = (HttpURLConnection) url.openConnection();
			con.setReadTimeout(60 * 1000);
		} catch (RuntimeException ex) {
			// Runtime exceptions are rethrown. A checked failure such as a malformed URL is
			// rethrown as well.
			throw ex;
		} catch (Exception Ex) {
			throw Ex;
		}

		return con;
	}

	public static HttpsURLConnection openHttpsConnection(String urlString) throws Exception {
		HttpsURLConnection con = null;
		try {
			URL url = new URL(urlString);
			con = (HttpsURLConnection) url.openConnection();
			con.setReadTimeout(60 * 1000);

		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception Ex) {
			throw Ex;
		}

		return con;
	}

	/**
	 * Sends a HEAD request with 10-second connect and read timeouts and never throws. A 200 or 302
	 * gives true; every other code (for example 301 or 404) and any exception gives false.
	 */
	public static boolean checkURL(String sUrl) {		
		int response = 0;
		boolean result = true;
		HttpURLConnection con = null;

		try {
			con = openHttpConnection(sUrl);
			con.setRequestMethod("HEAD");
			// With redirects followed, a 302 would be replaced by the final target's code, and the
			// HTTP_MOVED_TEMP branch could not match.
			con.setInstanceFollowRedirects(false);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			response = con.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				Log.v("checkURL - ", "HTTP_OK");
				result = true;
			} else if (response == HttpURLConnection.HTTP_MOVED_TEMP) {
				Log.v("checkURL - ", "HTTP_MOVED_TEMP");
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			Log.v("checkURL - ", "Exception");
			result = false;
		} finally {
			try {
				if (con != null) {
					con.disconnect();					
				}
			} catch (Exception e2) {	
			}
		}
		if (!result) {
			Log.v("checkURL - ", "false");
		}
		return result;
	}

	/**
	 * Always returns serverUrl unchanged, so callers fall back to the backup URL through their own
	 * error handling.
	 */
	public static String getURL(String serverUrl, String backupServerUrl) throws Exception {
		return serverUrl;
	}

	public static String sendHttpRequest(String url, String request) throws Exception {		
		InputStream is = null;
		HttpURLConnection con = null;
		String response = null;

		try {
			con = openHttpConnection(url + request);
			// The assignment inside the expression keeps the stream in is so that the finally
			// block can close it.
			response = (con.getResponseCode() == HttpURLConnection.HTTP_OK) ? StringUtils.toString(is = con.getInputStream()) : null;

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {
			}
			try {
				if (con != null) {
					con.disconnect();
				}
			} catch (Exception e2) {
			}
		}
		return response;
	}

	public static String postRequest(String serverUrl, String backupServerUrl, String payload) throws Exception {

		try {
			String finalUrl = getURL(serverUrl, backupServerUrl);

			if (finalUrl.startsWith("https")) {
				return postHttpsRequest(finalUrl, backupServerUrl, payload);
			} else {
				return postHttpRequest(finalUrl, backupServerUrl, payload);
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Posts the payload as a form body and returns the body of a 200 reply, or null for any other
	 * code. A -1 code or an exception triggers one repost to backupServerUrl when it is non-blank.
	 */
	public static String postHttpRequest(String urlString, String backupServerUrl, String payload) throws Exception {
		InputStream is = null;
		OutputStream os = null;

		HttpURLConnection con = null;
		String response = null;

		try {
			con = openHttpConnection(urlString);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty("User-Agent", "PhotoApp/17101900");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The header carries the payload's UTF-8 byte count: "a=é" gives 4, not 3.
			con.setRequestProperty("Content-length", String.valueOf(payload.getBytes("UTF-8").length));
			con.setRequestProperty("Keep-Alive", "300");
			con.setRequestProperty("Connection", "keep-alive");
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			// System properties are JVM-wide, so these two settings apply to every later
			// connection in the process, not just this one.
			System.setProperty("http.keepAlive", "false");

			System.setProperty("sun.net.client.defaultReadTimeout", "1500");

			os = con.getOutputStream();
			os.write(payload.getBytes());
			os.flush();

			response = (con.getResponseCode() == HttpURLConnection.HTTP_OK) ? StringUtils.toString(is = con.getInputStream()) : null;

			// getResponseCode returns -1 when the reply is not valid HTTP; in that case the null
			// from the line above is replaced by the backup's result.
			if (con.getResponseCode() == -1 && backupServerUrl != null && !"".equals(backupServerUrl.trim())) {
				response = postHttpRequest(backupServerUrl, null, payload);
			}
		} catch (Exception e) {
			// The recursive call passes a null backup, so if the backup also fails, its exception
			// leaves this catch block.
			if (backupServerUrl != null && !"".equals(backupServerUrl.trim())) {
				response = postHttpRequest(backupServerUrl, null, payload);
			} else {
				throw e;
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e2) {
			}
			try {
				if (con != null) {
					con.disconnect();
				}
			} catch (Exception e2) {
			}
		}
		return response;
	}

	/**
	 * Same flow as postHttpRequest, but on an HttpsURLConnection with the platform's default TLS
	 * settings.
	 */
	public static String postHttpsRequest(String urlString, String backupServerUrl, String payload) throws Exception {
		InputStream is = null;
		OutputStream os = null;
		HttpsURLConnection con = null;
		String response = null;

		try {
			con = openHttpsConnection(urlString);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty("User-Agent", "PhotoApp/17101900");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Content-length", String.valueOf(payload.getBytes("UTF-8").length));
			con.setRequestProperty("Keep-Alive", "300");
			con.setRequestProperty("Connection", "keep-alive");
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			System.setProperty("http.keepAlive", "false");

			System.setProperty("sun.net.client.defaultReadTimeout", "1500");

			os = con.getOutputStream();
			os.write(payload.getBytes());
			os.flush();

			response = (con.getResponseCode() == HttpURLConnection.HTTP_OK) ? StringUtils.toString(is = con.getInputStream()) : null;

			if (con.getResponseCode() == -1 && backupServerUrl != null && !"".equals(backupServerUrl.trim())) {
				response = postHttpsRequest(backupServerUrl, null, payload);
			}
		} catch (Exception e) {
			if (backupServerUrl != null && !"".equals(backupServerUrl.trim())) {
				response = postHttpsRequest(backupServerUrl, null, payload);
			} else {
				throw e;
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e2) {
			}
			try {
				if (con != null) {
					con.disconnect();
				}
			} catch (Exception e2) {
			}
		}
		return response;
	}

	/**
	 * Registers port 80 for http and port 443 for https under a thread-safe connection manager,
	 * and sends HTTP/1.1 with a UTF-8 content charset. Any failure while building it falls back to
	 * a default DefaultHttpClient.
	 */
	public static DefaultHttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * Uploads the file as three multipart parts, "Do"="setFile", sessionID and file, and never
	 * throws. It returns the body of a 200 reply. In every other case it returns "", unless a
	 * non-blank backup URL is given, in which case it returns the result of one recursive retry
	 * against that URL.
	 */
	public static String setFile(String serverUrl, String backupServerUrl, String sessionID, FileUpload uploadFile) {
		HttpPost httpPost = new HttpPost(serverUrl);
		String response = new String("");
		DefaultHttpClient client = null;

		try {
			// These parameters go on the request, not the client. The pool wait (ConnManagerParams
			// timeout) is 10 ms.
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			HttpConnectionParams.setTcpNoDelay(params, true);
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpConnectionParams.setLinger(params, 5);
			ConnManagerParams.setTimeout(params, 10);

			// A new client is built on every call and shut down in finally, so no connections are
			// pooled across calls.
			client = getNewHttpClient();

			File file = new File(uploadFile.getFilePath());
			MultipartEntity entity = new MultipartEntity();

			entity.addPart("Do", new StringBody("setFile"));

			entity.addPart("sessionID", new StringBody(sessionID));
			entity.addPart("file", new FileBody(file, uploadFile.getContentType()));
			httpPost.setEntity(entity);
			httpPost.setParams(params);

			client.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
				@Override
				public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {

					// The count includes the first attempt, so at most one retry happens.
					if (executionCount >= 2) {
						// Do not retry if over max retry count
						return false;
					}
					if (exception instanceof NoHttpResponseException) {
						// Retry if the server dropped connection on us
						return true;
					}
					if (exception instanceof SSLHandshakeException) {
						// Do not retry on SSL handshake exception
						return false;
					}
					// The upload's HttpPost carries a multipart entity, so it is an
					// HttpEntityEnclosingRequest and reaches the final return false.
					HttpRequest request = (HttpRequest) context.getAttribute("http.request");
					boolean idempotent = (request instanceof HttpEntityEnclosingRequest);
					if (!idempotent) {
						// Retry if the request is considered idempotent
						return true;
					}
					return false;
				}
			});

			HttpResponse httpResponse = client.execute(httpPost);
			HttpEntity resonseEntity = httpResponse.getEntity();

			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK && resonseEntity != null) {
				response = EntityUtils.toString(resonseEntity);
			}

			// Consuming the entity even for non-200 replies releases the connection before the
			// manager shuts down.
			if (resonseEntity != null) {
				resonseEntity.consumeContent();
			}

		} catch (Exception e) {
			if (backupServerUrl != null && !"".equals(backupServerUrl.trim())) {
				response = setFile(backupServerUrl, null, sessionID, uploadFile);
			}
		} finally {
			try {
				if (client != null) {
					// Shutting down the manager closes every connection this client opened.
					client.getConnectionManager().shutdown();
				}
			} catch (Exception e2) {
			}
		}
		return response;
	}
}
