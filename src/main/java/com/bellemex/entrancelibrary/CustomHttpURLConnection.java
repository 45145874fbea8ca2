/*
 * Sends a form-encoded POST and returns the whole response body as a UTF-8 string. requestPost
 * URL-encodes every parameter into one body, writes it, and reads the reply only when the status
 * is HTTP 200. Any other status, and any IOException, is logged through Utils.loge and turns into
 * null, so callers must check for null. The connection is disconnected in finally on every path,
 * whether the call succeeds or fails.
 */
package com.bellemex.entrancelibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 表单POST请求
 * @ClassName CustomHttpURLConnection
 */

public class CustomHttpURLConnection {
    /**
     * This one value serves as both the connect timeout and the read timeout, in milliseconds, so
     * a silent server can hold a call for about 10 s in each phase.
     */
    private static final int TIMEOUT = 10000;

    /**
     * @return 返回的内容，请求失败时为null
     */
    public static String requestPost(String url, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are joined in the HashMap's iteration order, which is not fixed: {a=1, b="x
            // y"} becomes a=1&b=x+y or b=x+y&a=1. A null params map throws NullPointerException,
            // which the IOException handler does not catch.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Without doOutput, getOutputStream would refuse to give a stream for the request
            // body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // Only exactly 200 counts as success, so a 201 or a 204 also returns null.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                Utils.loge("请求失败:" + connection.getResponseCode());
                return null;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // The body is gathered in 1024-byte chunks and decoded only once it is whole, so a
            // multi-byte character that is split across two chunks still decodes correctly.
            while ((len = is.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            is.close();
            return result.toString("UTF-8");
        } catch (IOException e) {
            Utils.loge("请求异常:" + e);
            return null;
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }
}
