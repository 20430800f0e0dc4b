/*
 * Sends GET and POST requests through a single shared asynchronous HTTP client and reports each
 * outcome to a listener passed in by the caller. All four methods follow one pattern. Each builds
 * a fresh response handler, which passes the response body to onEntityRetrieved on success. On
 * failure it passes the throwable to onErrorOccured and then logs the status message. Each method
 * returns without waiting for the response, so the result is only available inside the listener
 * callbacks. The overloads taking RequestParams hand those params to the client along with the
 * request.
 */
package com.dalveza.http;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpServerMessaging {

    /**
     * Shared by all four methods, so every request goes through this one client instance.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static interface HttpServerMessageListener {

        void onEntityRetrieved(String string);

        void onErrorOccured(Throwable throwable);
    }

    public static void makePostRequest(String absoluteUrl, final HttpServerMessageListener listener) {
        client.post(absoluteUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                listener.onEntityRetrieved(content);
            }

            @Override
            public void onFailure(Throwable throwable, String statusMessage) {
                listener.onErrorOccured(throwable);
                // Runs after the listener, so an exception thrown from onErrorOccured skips this
                // log entry.
                Log.e("TAG", statusMessage, throwable);
            }
        });
    }

    public static void makePostRequest(String absoluteUrl,
            RequestParams params, final HttpServerMessageListener listener) {
        // Same as the POST above, but with params passed to the client for this request.
        client.post(absoluteUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                listener.onEntityRetrieved(content);
            }

            @Override
            public void onFailure(Throwable throwable, String statusMessage) {
                listener.onErrorOccured(throwable);
                Log.e("TAG", statusMessage, throwable);
            }
        });
    }

    public static void makeRequest(String absoluteUrl, final HttpServerMessageListener listener) {
        client.get(absoluteUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                listener.onEntityRetrieved(content);
            }

            @Override
            public void onFailure(Throwable throwable, String statusMessage) {
                listener.onErrorOccured(throwable);
                Log.e("TAG", statusMessage, throwable);
            }
        });
    }

    public static void makeRequest(String absoluteUrl,
            RequestParams params, final HttpServerMessageListener listener) {
        client.get(absoluteUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                listener.onEntityRetrieved(content);
            }

            @Override
            public void onFailure(Throwable throwable, String statusMessage) {
                listener.onErrorOccured(throwable);
                Log.e("TAG", statusMessage, throwable);
            }
        });
    }
}
