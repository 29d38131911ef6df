/*
 * Broadcast receiver for push-arrival actions prefixed with this app's package name. The first
 * action is only logged. For the second, it reads the payload extras as a string and as bytes and
 * logs both. When the string is not empty, it parses it with Gson into PushPayload and opens
 * NotiActivity with aps.alert as "pushMessage". Any exception during parsing or launch is caught
 * and printed, so that message opens no screen.
 */
package com.talnolix.hmoka.fcm;

import com.google.gson.Gson;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnolix.hmoka.NotiActivity;

import model.PushPayload;

import popup.Logger;
import popup.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class MessageArrivedReceiver extends BroadcastReceiver {
    private static final String TAG = MessageArrivedReceiver.class.getSimpleName();

    public MessageArrivedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "[UPNSCallback] receive action");
        // Both action names are built from getPackageName, so only this app's prefixed names
        // match.
        if(intent.getAction().equals( context.getPackageName() + ".UPNS_MESSAGE_ARRIVED")) {
            Logger.debug(TAG, "UPNS received" );
        } else if(intent.getAction().equals( context.getPackageName() + ".GCM_MESSAGE_ARRIVED")) {
            Logger.debug(TAG, "GCM received");

            try {
                String originalPayloadString = intent.getExtras().getString("ORIGINAL_PAYLOAD_STRING");
                byte[] originalPayloadBytes = intent.getExtras().getByteArray("ORIGINAL_PAYLOAD_BYTES");

                Logger.info(TAG, "received raw data : " + originalPayloadString);
                // Decodes the bytes as UTF-8, but the result is used only for logging.
                String byteString = new String(originalPayloadBytes, StandardCharsets.UTF_8);
                Logger.info(TAG, "received bytes data : " + byteString);

                if(StringUtils.isNotEmpty(originalPayloadString)) {
                    Gson gson = new Gson();
                    PushPayload payload = gson.fromJson(originalPayloadString, PushPayload.class);
                    // Turns a null parse result into an exception, which the catch below handles
                    // before any activity starts.
                    Objects.requireNonNull(payload);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                    // non-activity context such as a receiver.
                    context.startActivity(new Intent(context, NotiActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("pushMessage", payload.aps.alert));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
