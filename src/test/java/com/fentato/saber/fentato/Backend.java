package com.fentato.saber.fentato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.StandInServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server for each test and points the app's hosts at it through the JVM's proxy
 * setting, as the README's start does.
 */
public class Backend extends ExternalResource {

    public StandInServer server;
    private HttpServer failing;

    @Override
    protected void before() throws IOException {
        server = new StandInServer(0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
    }

    @Override
    protected void after() {
        server.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    /** Points the app's hosts at a server that answers every request with 500 Internal Server Error. */
    public void failFromNowOn() throws IOException {
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty("http.proxyPort", "" + failing.getAddress().getPort());
    }

    /** Sends a form to the server as another phone would, and returns its answer. */
    public String post(String path, String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            return body.toString("UTF-8");
        }
    }

    public String register(String phone, String password) throws IOException {
        return post("fentato/api/v1/register", "userPhoneNum", phone, "userPassword", password, "deviceId", "device-" + phone);
    }

    /** Uploads and confirms a voice for the phone, as its owner's upload screen does; returns its id. */
    public String addVoice(String phone, String title) throws IOException {
        String id = post("nanmian/api/v1/prepareUploadVoiceByPhone", "phoneNum", phone, "uploadTime", "2026-12-01", "voiceTitle", title);
        post("nanmian/api/v1/confirmUploadVoice", "id", id);
        return id;
    }

    /** Registers the phone and keeps it in the app's preferences, as a log-in does. */
    public String logIn(String phone) throws IOException {
        String id = register(phone, "secret1");
        RuntimeEnvironment.getApplication().getSharedPreferences("FentaTo", Context.MODE_PRIVATE).edit()
                .putString("phone", phone).putString("userId", id).commit();
        return id;
    }

    /** The code in the last text message that the SMS stand-in logged. */
    public static String lastSmsCode() {
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("SMSSDK");
        String message = sent.get(sent.size() - 1).msg;
        return message.substring(message.lastIndexOf(' ') + 1);
    }

    public static void waitForToast(String text) {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the main looper until the app's answers have come, or fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
