package tdc.testesdecodigo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's server requests: a blocking form POST that returns the reply body, or "" when
 * anything fails. It runs on the caller's thread, so call it from doInBackground only.
 */
class RequestHandler {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Posts params as application/x-www-form-urlencoded (UTF-8) to url. The body comes back
     * untouched, because callers compare it exactly with "ok", "error1" and the like. context is
     * not used and may be null (a detached fragment passes getContext()).
     */
    String sendPostRequest(Context context, String url, HashMap<String, String> params) {
        HttpURLConnection conn = null;
        try {
            byte[] body = GetPostDataString(params).getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts keep the callers' endless retry loops cheap when the server is unreachable
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);

            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.flush();
            os.close();

            // Any status other than 200 counts as a failure; its error page must not reach the
            // JSON parsers as if it were a reply
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                reply.write(buffer, 0, read);
            }
            is.close();

            return reply.toString("UTF-8");
        } catch (Exception e) {
            // Never null: callers call equals() and new JSONObject() on the result straight away
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Builds "key=value&key=value" with both sides URL-encoded in UTF-8.
     */
    private String GetPostDataString(HashMap<String, String> params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
