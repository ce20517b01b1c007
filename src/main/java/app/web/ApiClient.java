/*
 * Sends form-encoded POST requests with OkHttp and hands the outcome to a callback on the UI
 * thread. fetch decides whether the URL belongs to the app's own API and passes that as the flag
 * that lets the authenticator answer 401 challenges with Basic credentials taken from the body's
 * auth_username and auth_token fields. HTTP and HTTPS URLs get separately built clients with the
 * same 60 second timeouts. On success the response text reaches the callback first; a new_token
 * field in a JSON response then replaces the stored token.
 */
package app.web;

import android.app.Activity;
import android.content.Context;

import com.onyizreload.w38s.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import java.io.EOFException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings2.AppPreferences;

public class ApiClient {

    private final Activity activity;
    private final Context  appContext;

    public ApiClient(Activity activity) {
        this.activity   = activity;
        this.appContext = activity.getApplicationContext();
    }

    /**
     * Each request that gets as far as building its client ends in one call to one of these
     * methods, made on the UI thread.
     */
    public interface ApiCallback {
        void onSuccess(String response);
        void onError(String errorMessage);
    }

    /**
     * Credentials are offered only when url starts with the base from buildApiUrl("/"). For
     * example, with base B, the URL B + "orders" can answer challenges and any URL not starting
     * with B declines them.
     */
    public void fetch(String url, Map<String, String> body, ApiCallback callback) {
        boolean isSameHost = url.startsWith(
            AppPreferences.getInstance(appContext).buildApiUrl("/")
        );
        sendRequest(url, body, callback, isSameHost);
    }

    private void sendRequest(String url, Map<String, String> body,
                             ApiCallback callback, boolean addAuth) {

        // The credentials come from the same map that becomes the form, so they are also posted as
        // ordinary fields; a missing key gives "" while a key mapped to null gives null.
        String auth_username = body.containsKey("auth_username")
            ? body.get("auth_username") : "";
        String auth_token = body.containsKey("auth_token")
            ? body.get("auth_token") : "";

        FormBody.Builder formBuilder = new FormBody.Builder();
        // FormBody.Builder rejects null values, so null entries are sent as empty strings.
        for (Map.Entry<String, String> entry : body.entrySet()) {
            formBuilder.add(entry.getKey(),
                entry.getValue() == null ? "" : entry.getValue());
        }

        Request request = new Request.Builder()
            .url(url).post(formBuilder.build()).build();

        OkHttpClient client;

        if (!url.contains("https://")) {
            // Plain HTTP — basic auth authenticator
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .authenticator((route, response) -> addAuth
                    ? addBasicAuthHeader(auth_username, auth_token, route, response) : null);
            client = builder.build();
        } else {
            // HTTPS
            try {
                // If building the client throws, its message goes to onError on the UI thread and
                // no request is sent.
                client = createAuthClient(
                    new OkHttpClient(), auth_username, auth_token, addAuth);
            } catch (Exception e) {
                activity.runOnUiThread(() -> reportError(callback, e));
                return;
            }
        }

        // enqueue runs the call on OkHttp's dispatcher threads, so both callbacks below start off
        // the UI thread and post back through the activity.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Uses a configurable message with the bundled error_connecting string as default;
                // the value is cast to String.
                String msg = (String) AppPreferences.getInstance(appContext)
                    .getConfigValue("http_failure_message",
                        appContext.getString(R.string.error_connecting));
                activity.runOnUiThread(() -> deliverFailure(callback, msg));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // peekBody copies the whole body into memory so the response can be closed here
                // while the UI thread reads the copy later; the status code is not checked, so any
                // HTTP response reaches onSuccess.
                ResponseBody rb = response.peekBody(Long.MAX_VALUE);
                activity.runOnUiThread(() -> deliverSuccess(callback, rb));
                response.close();
            }

            private void deliverFailure(ApiCallback cb, String msg) {
                cb.onError(msg.isEmpty()
                    ? appContext.getString(R.string.error_connecting)
                    : msg);
            }

            private void deliverSuccess(ApiCallback cb, ResponseBody body) {
                try {
                    String text = body.string();
                    // onSuccess runs before the token update, so reading the stored token inside
                    // it still gives the old value.
                    cb.onSuccess(text);
                    // Silently update token if server returns new_token
                    try {
                        // A body that is not a JSON object throws JSONException here and leaves
                        // the token unchanged.
                        JSONObject json = new JSONObject(text);
                        if (json.has("new_token")) {
                            AppPreferences.getInstance(activity)
                                .setToken(json.getString("new_token"));
                        }
                    } catch (JSONException ignored) {}
                } catch (IOException e) {
                    cb.onError(e.getMessage());
                }
            }
        });
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    private static Request addBasicAuthHeader(
            String username, String password,
            Route route, Response response) {

        // Null username or password become empty strings, so a body without credentials still
        // yields a header for an empty user:password pair.
        String credential = Credentials.basic(
            username == null ? "" : username,
            password == null ? "" : password
        );
        // Returning the challenged request with this header makes OkHttp retry it.
        return response.request().newBuilder()
            .header("Authorization", credential).build();
    }

    private static Request addAuthHeader(
            String username, String password,
            Route route, Response response) {

        String credential = Credentials.basic(username, password);
        return response.request().newBuilder()
            .header("Authorization", credential).build();
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    private static void reportError(ApiCallback callback, Exception e) {
        callback.onError(e.getMessage());
    }

    /**
     * Creates a client from the given one with 60 second timeouts that
     * answers authentication challenges with the Authorization header
     * when addAuth is set (the app's own API), and declines them otherwise.
     * Certificates are checked by the platform's default trust store.
     */
    private static OkHttpClient createAuthClient(
            OkHttpClient client, String username, String password, boolean addAuth) {

        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        // Returning null tells OkHttp to stop and hand back the 401 response as received.
        builder.authenticator((route, response) -> addAuth
            ? addAuthHeader(username, password, route, response) : null);

        return builder.build();
    }
}
