package com.alravo.examples;

import com.alravo.sdk.AlraVoClient;
import com.alravo.sdk.AlraVoException;

/**
 * A merchant's checkout with {@link AlraVoClient}: health, create a payment, show the payment URL,
 * then verify it with the order amount and print the ref_id. The first argument is the gateway's
 * base URL (default: the stand-in at {@code http://127.0.0.1:8089}); the access token comes from
 * {@code ALRAVO_ACCESS_TOKEN}.
 */
public final class Checkout {
    public static void main(String[] args) throws AlraVoException {
        AlraVoClient.Options options = new AlraVoClient.Options();
        options.baseUrl = args.length > 0 ? args[0] : "http://127.0.0.1:8089";
        // Without ALRAVO_ACCESS_TOKEN the client still starts, with a placeholder token.
        AlraVoClient client = new AlraVoClient(System.getenv().getOrDefault("ALRAVO_ACCESS_TOKEN", "demo-token"), options);

        System.out.println("health: " + client.health().status);

        AlraVoClient.PaymentParams order = new AlraVoClient.PaymentParams();
        // The same amount is passed to verification later, which compares it with the amount
        // actually paid.
        order.amount = 150000;
        // A millisecond suffix gives each run its own order id.
        order.orderId = "order-" + System.currentTimeMillis();
        order.callbackUrl = "https://shop.example/callback";
        order.description = "خرید از فروشگاه";
        AlraVoClient.Transaction tx = client.createPayment(order);
        System.out.println("payment url: " + client.paymentUrl(tx.authority));

        // The buyer pays on that page and comes back to the callback with the authority.
        AlraVoClient.Verification v = client.verifyForOrder(tx.authority, tx.authority, order.amount);
        System.out.println("ref_id: " + v.refId);
    }
}
