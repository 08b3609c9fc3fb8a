/*
 * Downloads a URL, asking for gzip, and reads the body into memory in 1 KB chunks. The stream is
 * unpacked only when the response declares gzip. The whole body is decoded as UTF-8 and parsed as
 * one JSON object. Network, gzip and parse failures all propagate to the caller as exceptions.
 */
package com.obtelio.progress;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Fetches a JSON document, asking for gzip and unpacking it when the server sends it so.
 */
public class JsonGzip {

	public JSONObject getJsonFromAlbum(String url) throws Exception {
		URLConnection connection = new URL(url).openConnection();
		connection.setRequestProperty("Accept-Encoding", "gzip");
		InputStream input = connection.getInputStream();
		// getContentEncoding is null when the header is absent; equalsIgnoreCase returns false
		// then and the raw stream is read.
		if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
			input = new GZIPInputStream(input);
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte data[] = new byte[1024];
		int count;
		while ((count = input.read(data)) != -1) {
			output.write(data, 0, count);
		}
		input.close();
		// Throws a JSONException when the body is not a single JSON object, e.g. an array or HTML
		// error page.
		return new JSONObject(output.toString("UTF-8"));
	}
}
