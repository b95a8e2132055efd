/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The e-mail service (customer care form; sent messages go to an outbox store, backend/outbox.json
 * in the app's private files) and the nearest-dealer lookup that the library keeps beside it.
 */
package com.obdaren.fcaclient;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obdaren.backend.Backend;
import com.obdaren.backend.JsonStore;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.data.send_email.SendEmailResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;

import java.util.Map;
import java.util.TreeMap;

public final class FCASendEmailClient {

    private FCASendEmailClient() {
    }

    /**
     * The dealer nearest to the point that sells the brand code ("" any brand), within the
     * nearest-dealer radius of dealers.json; none there answers an empty list.
     */
    public static void getNearestDealer(int environment, Context context, String tag, final String brandCode,
                                        final String longitude, final String latitude,
                                        FCAAsyncCallback<GetDealersData, FCAClientException> callback) {
        Backend.call(FCABrandClient.tagged(tag, callback), new Backend.Work<GetDealersData>() {
            @Override
            public GetDealersData run() {
                double radius = JsonStore.data("dealers").get("nearestRadiusMiles").getAsDouble();
                return new GetDealersData(latitude, longitude, FCABrandClient.dealersNear(Double.parseDouble(latitude),
                        Double.parseDouble(longitude), radius, brandCode, 1));
            }
        });
    }

    /**
     * Sends the form's fields as a message: to the address of its category code (send_email.json),
     * from the "from" field, subject the "description" field, body the other fields. A message
     * without a sender is refused with status "failure".
     */
    public static void sendEmail(int environment, final Context context, String tag, final Map<String, String> fields,
                                 final FCAAsyncCallback<SendEmailResponse, VolleyError> callback) {
        Backend.call(new Backend.Steps<SendEmailResponse>() {
            public void start() { callback.start(); }

            public void success(SendEmailResponse result) { callback.success(result); }

            public void failure(FCAClientException error) { callback.failure(new VolleyError(error.getMessage(), error)); }

            public void complete() { callback.complete(); }
        }, new Backend.Work<SendEmailResponse>() {
            @Override
            public SendEmailResponse run() {
                String from = fields.get("from");
                if (from == null || from.trim().isEmpty()) {
                    return new SendEmailResponse("failure", "A sender is required");
                }
                JsonObject recipients = JsonStore.data("send_email").getAsJsonObject("recipients");
                String category = fields.get("category_code");
                String to = category != null && recipients.has(category)
                        ? recipients.get(category).getAsString() : recipients.get("default").getAsString();
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
                    if (!field.getKey().equals("from") && !field.getKey().equals("description")) {
                        body.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
                    }
                }
                JsonObject message = new JsonObject();
                message.addProperty("to", to);
                message.addProperty("from", from.trim());
                message.addProperty("subject", fields.get("description"));
                message.addProperty("body", body.toString());

                JsonObject outbox = JsonStore.load(context, "outbox");
                if (!outbox.has("messages")) {
                    outbox.add("messages", new JsonArray());
                }
                outbox.getAsJsonArray("messages").add(message);
                JsonStore.save(context, "outbox", outbox);
                return new SendEmailResponse("success", "Message " + outbox.getAsJsonArray("messages").size() + " accepted for " + to);
            }
        });
    }
}
