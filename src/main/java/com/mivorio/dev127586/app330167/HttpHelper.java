package com.mivorio.dev127586.app330167;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers of FileDownloader: open a GET, check its content type, and copy its body to a file
 * while reporting progress.
 */
public class HttpHelper {

	/**
	 * Told the total size before the copy and the bytes copied so far after each chunk and at the
	 * end; returning true from onProgress cancels the download.
	 */
	public interface DownloadCallback {
		int getChunkSize();
		boolean onProgress(long bytes);
		void setTotalBytes(long totalBytes);
	}

	/**
	 * Opens a GET of the URL, with the Accept and User-Agent headers when given. An answer other
	 * than 2xx throws.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if(accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if(userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		int code = connection.getResponseCode();
		if(code < 200 || code >= 300) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + url);
		}
		return connection;
	}

	/** True when the connection's content type is one of the types (parameters aside). */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
		String type = connection.getContentType();
		if(type != null) {
			type = type.split(";")[0].trim();
			for(String t : types) {
				if(t.equalsIgnoreCase(type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies the body to the file. A failed or cancelled copy leaves no file.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback)
			throws IOException {
		boolean done = false;
		try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			callback.setTotalBytes(connection.getContentLengthLong());
			byte[] buffer = new byte[8192];
			long total = 0, reported = 0;
			int n;
			while((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				total += n;
				if(total - reported >= callback.getChunkSize()) {
					reported = total;
					if(callback.onProgress(total)) {
						return;
					}
				}
			}
			done = !callback.onProgress(total);
		} finally {
			connection.disconnect();
			if(!done) {
				file.delete();
			}
		}
	}
}
