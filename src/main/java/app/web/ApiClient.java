package app.web;

import android.app.Activity;
import android.content.Context;

import com.onyizreload.w38s.R;

import e8.b0_2;
import e8.d0_2;
import e8.f0_2;
import e8.g0_2;
import e8.h0_2;
import e8.u_2;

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

    public interface ApiCallback {
        void onSuccess(String response);
        void onError(String errorMessage);
    }

    public void fetch(String url, Map<String, String> body, ApiCallback callback) {
        boolean isSameHost = url.startsWith(
            AppPreferences.getInstance(appContext).buildApiUrl("/")
        );
        sendRequest(url, body, callback, isSameHost);
    }

    private void sendRequest(String url, Map<String, String> body,
                             ApiCallback callback, boolean addAuth) {

        String auth_username = body.containsKey("auth_username")
            ? body.get("auth_username") : "";
        String auth_token = body.containsKey("auth_token")
            ? body.get("auth_token") : "";

        u_2.a_2 formBuilder = new u_2.a_2();
        for (Map.Entry<String, String> entry : body.entrySet()) {
            formBuilder.a(entry.getKey(),
                entry.getValue() == null ? "" : entry.getValue());
        }

        d0_2 request = new d0_2.a_2()
            .n(url).g(formBuilder.b()).a();

        b0_2 client;

        if (!url.contains("https://")) {
            // Plain HTTP — basic auth authenticator
            b0_2.a_2 builder = new b0_2.a_2()
                .d(60, TimeUnit.SECONDS)
                .L(60, TimeUnit.SECONDS)
                .X(60, TimeUnit.SECONDS)
                .a((route, response) ->
                    addBasicAuthHeader(auth_username, auth_token, route, response));
            client = builder.b();
        } else {
            // HTTPS
            try {
                client = createAuthClient(
                    new b0_2(), auth_username, auth_token);
            } catch (Exception e) {
                activity.runOnUiThread(() -> reportError(callback, e));
                return;
            }
        }

        client.b(request).y(new e8.f_2() {
            @Override
            public void a(e8.e_2 call, IOException e) {
                String msg = (String) AppPreferences.getInstance(appContext)
                    .getConfigValue("http_failure_message",
                        appContext.getString(R.string.error_connecting));
                activity.runOnUiThread(() -> deliverFailure(callback, msg));
            }

            @Override
            public void b(e8.e_2 call, f0_2 response) throws EOFException {
                g0_2 rb = response.Y(Long.MAX_VALUE);
                activity.runOnUiThread(() -> deliverSuccess(callback, rb));
                response.close();
            }

            private void deliverFailure(ApiCallback cb, String msg) {
                cb.onError(msg.isEmpty()
                    ? appContext.getString(R.string.error_connecting)
                    : msg);
            }

            private void deliverSuccess(ApiCallback cb, g0_2 body) {
                try {
                    cb.onSuccess(body.o());
                    // Silently update token if server returns new_token
                    try {
                        JSONObject json = new JSONObject(body.o());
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

    private static d0_2 addBasicAuthHeader(
            String username, String password,
            h0_2 route, f0_2 response) {

        String credential = e8.q_2.a(
            username == null ? "" : username,
            password == null ? "" : password
        );
        return response.c0().i()
            .d("Authorization", credential).a();
    }

    private static d0_2 addAuthHeader(
            String username, String password,
            h0_2 route, f0_2 response) {

        String credential = e8.q_2.a(username, password);
        return response.c0().i()
            .d("Authorization", credential).a();
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    private static void reportError(ApiCallback callback, Exception e) {
        callback.onError(e.getMessage());
    }

    /**
     * Creates a client from the given one with 60 second timeouts that
     * answers authentication challenges with the Authorization header.
     * Certificates are checked by the platform's default trust store.
     */
    private static b0_2 createAuthClient(
            b0_2 client, String username, String password) {

        b0_2.a_2 builder = client.B();
        builder.d(60, TimeUnit.SECONDS);
        builder.L(60, TimeUnit.SECONDS);
        builder.X(60, TimeUnit.SECONDS);
        builder.a((route, response) ->
            addAuthHeader(username, password, route, response));

        return builder.b();
    }
}
