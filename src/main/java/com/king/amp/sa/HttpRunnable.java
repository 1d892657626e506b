/*
 * Sends one HTTP POST to mUri with mContentType as both Content-Type and Accept, writes mPostData
 * as UTF-8 when it is present, then reads the whole response and hands the request id, status code
 * and body to the callback. Any exception along the way is reported to the callback with status -1
 * and the exception message instead. The callback runs on whichever thread runs this Runnable.
 */
package com.king.amp.sa;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpRunnable implements Runnable {

    String mId;
    String mUri;
    HttpCallback mCallback;
    String mContentType;
    String mPostData;

    public HttpRunnable(String id, String uri, String contentType, String postData, HttpCallback callback) {
        mId = id;
        mUri = uri;
        mContentType = contentType;
        mPostData = postData;
        mCallback = callback;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(mUri);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // A server that does not connect or answer within 60 seconds raises a timeout, which
            // reaches the catch block and is reported as status -1.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", mContentType);
            conn.setRequestProperty("Accept", mContentType);

            OutputStream os = null;

            // With null post data no output stream is opened and no body is written, so os stays
            // null at the close step.
            if (mPostData != null) {
                os = conn.getOutputStream();
                byte[] input = mPostData.getBytes("utf-8");
                os.write(input, 0, input.length);
                os.flush();
            }

            int status = conn.getResponseCode();

            // For error statuses HttpURLConnection throws here, so such responses reach the
            // callback as -1 with the exception message rather than with their real status code.
            InputStream in = conn.getInputStream();

            if (mCallback != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
                StringBuilder response = new StringBuilder();

                String responseLine = null;
                while ((responseLine = br.readLine()) != null) {
                    // Lines are trimmed and joined with no separator, so a body of "a \n b"
                    // arrives as "ab".
                    response.append(responseLine.trim());
                }
                mCallback.onRequestCompleted(mId, status, response.toString());
            }
            
            if (os != null)
                os.close();
            if (in != null)
                in.close();
        } catch (Exception e)  {
            if(mCallback != null) {
                mCallback.onRequestCompleted(mId, -1, e.getMessage());
            }
        }
    }
}
