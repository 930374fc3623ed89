/*
 * Fetches a URL's body as text with an HTTP GET, with a 10-second connect timeout and a 20-second
 * read timeout. A non-200 status, any exception or an unknown charset all give "", the same result
 * as an empty body.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InfoUtils {

    // 取网址的文本（UTF-8），失败返回 ""
    public static String getInfo(String url) {
        return getInfo(url, "utf-8");
    }

    // 取网址的文本，按 charset 解码，失败返回 ""
    public static String getInfo(String url, String charset) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            // The bytes are collected first and decoded once, so multibyte characters split across
            // reads still decode correctly.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return new String(out.toByteArray(), charset);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // This runs on every return path, including the early return for a non-200 status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
