package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.onyizreload.w38s.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import testing.AppTest;

public class OrderTest extends AppTest {

    /** Signs in, lets startup cache the catalogue, then opens the order screen of a product. */
    private OrderActivity openOrder(String user, String product) {
        signIn(user, user + "-token");
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class); // TEMP until the manifest registers it
        waitForNext(launch(StartupActivity.class, new Intent()), HomeActivity.class);
        OrderActivity order = launch(OrderActivity.class, new Intent().putExtra("product_id", product));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> order.productAdapter != null && !order.providerNames.isEmpty());
        return order;
    }

    private static Dialog nextDialog(Dialog previous) {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private long balance(String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v2/get").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("auth_username=" + user + "&auth_token=" + user + "-token&requests[0]=balance").getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("balance").getJSONObject("results").getLong("balance");
    }

    @Test
    public void orderPaidFromBalanceOpensTransactionDetails() throws Exception {
        OrderActivity order = openOrder("demo", "pulsa");
        order.phoneInput.setText("081212345678");
        waitFor(() -> order.productAdapter.getItemCount() == 3);
        assertEquals("Telkomsel", order.providerInput.getText().toString());

        order.productAdapter.getProductActionListener().onBuyClick(1);
        Dialog summary = nextDialog(null);
        assertEquals("081212345678", ((TextView) summary.findViewById(R.id.phoneNumber)).getText().toString());
        summary.findViewById(R.id.buttonBuy).performClick();

        Intent details = waitForNext(order, TransactionDetailsActivity.class);
        assertTrue(details.getIntExtra("id", 0) > 3);
        assertEquals(250000 - 11500, balance("demo"));
        assertTrue(order.isFinishing());
    }
}
