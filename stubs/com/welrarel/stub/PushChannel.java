/*
 * Stand-in for the push service that carries a pushed sign-in request to the operator and its
 * answer back to the app. It posts the request (title, description) to the operator's sign-in
 * address, the app's AppSettings.getAuthServer() where OperatorServer listens, as the form fields
 * req and op, and hands the hex answer to AppService as the "fbase_auth_response" extra, as the
 * real push message would. setAnswering(false) makes it silent: nothing is carried.
 */
package com.welrarel.stub;

import android.content.Context;
import android.content.Intent;

import com.syrono.services.AppService;
import com.welrarel.session.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class PushChannel {
    private static volatile boolean answering = true;

    public static void setAnswering(boolean value) {
        answering = value;
    }

    /** Delivers on a thread of its own; a failure delivers nothing (the app's timeout retries). */
    public static void send(final Context context, final String title, final String description) {
        if (!answering) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            "http://" + AppSettings.getInstance().getAuthServer() + "/auth").openConnection();
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(("req=" + URLEncoder.encode(title, "UTF-8") + "&op=" + URLEncoder.encode(description, "UTF-8"))
                            .getBytes(StandardCharsets.UTF_8));
                    out.close();
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                    String hex = in.readLine();
                    in.close();
                    if (hex != null) {
                        context.startService(new Intent(context, AppService.class).putExtra("fbase_auth_response", hex.trim()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "push channel").start();
    }
}
