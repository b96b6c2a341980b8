package com.landador.querypriceproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.landador.querypriceproject.carousel.BuiltInCarouselMedia;
import com.landador.querypriceproject.carousel.CarouselConfigStore;
import com.landador.querypriceproject.carousel.CarouselType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Job 9: the carousel is configured from a browser on port 8899, behind the 1688 login. */
@RunWith(RobolectricTestRunner.class)
public class ConfigServerTest {
    /**
     * Holds only the name=value part of the last Set-Cookie header. It is null until a response
     * sets one, and every later request sends it.
     */
    private String cookie;
    private String location;
    private int status;

    /** One request to the kiosk's config server; gives the body and keeps status, Location and Set-Cookie. */
    private String request(String method, String path, String contentType, byte[] body, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8899" + path).openConnection();
        // Without this, the 301 after login would be followed automatically, and the status and
        // Location header could not be checked.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // headers holds name and value pairs in turn; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        status = connection.getResponseCode();
        location = connection.getHeaderField("Location");
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            // Splitting at ';' drops the cookie's attributes and keeps the part a client sends
            // back.
            cookie = setCookie.split(";")[0];
        }
        // For an error status, HttpURLConnection throws from getInputStream, so the error body is
        // read from getErrorStream, which may be null.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private String post(String path, String json) throws Exception {
        return request("POST", path, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private String login(String password) throws Exception {
        // The password is sent without URL encoding, which works for the digit-only values used
        // here.
        return request("POST", "/configura/login", "application/x-www-form-urlencoded",
                ("password=" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void browserLogsInConfiguresAndManagesMedia() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            // refused without the login cookie
            assertTrue(request("GET", "/configura", null, null).contains("name=\"password\""));
            assertTrue(request("GET", "/configura/data", null, null).contains("unauthorized"));
            assertEquals(401, status);
            // A wrong password returns the login page with an error text and sets no cookie.
            assertTrue(login("0000").contains("密码错误"));
            assertEquals(null, cookie);

            login("1688");
            assertEquals(301, status);
            assertEquals("/configura", location);
            assertTrue(request("GET", "/configura", null, null).contains("/configura/data"));
            String builtIn = BuiltInCarouselMedia.DEFAULT_IMAGE_NAME;
            assertTrue(request("GET", "/configura/data", null, null).contains("\"media\":[\"" + builtIn + "\"]"));

            // a saved config reaches the store and the idle timer
            assertEquals("{\"success\":true}", post("/configura",
                    "{\"enabled\":true,\"type\":\"image_list\",\"items\":[\"" + builtIn + "\"],\"idleDelayMs\":3000}"));
            // Runs the work the save posted to the main thread before the stored config is read
            // back.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(request("GET", "/configura/data", null, null).contains("\"items\":[\"" + builtIn + "\"]"));
            assertEquals(3000, CarouselConfigStore.load(activity, Screen.savedata()).getIdleDelayMs());
            assertEquals(CarouselType.IMAGE_LIST, CarouselConfigStore.load(activity, Screen.savedata()).getType());
            // The saved idleDelayMs of 3000 means 3 s on the looper clock bring the carousel up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.carousel_container).getVisibility());

            // upload, list, serve and delete a file; the built-in image stays
            String boundary = "b0undary";
            String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"promo.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\nPNGDATA\r\n--" + boundary + "--\r\n";
            // URLEncoder turns "oferta 1.png" into "oferta+1.png" in the X-Filename header. The
            // server reports the stored name as "oferta_1.png", with the space made an underscore,
            // and that name is the one later served and deleted.
            assertTrue(request("POST", "/configura/upload", "multipart/form-data; boundary=" + boundary,
                    multipart.getBytes(StandardCharsets.UTF_8), "X-Filename", URLEncoder.encode("oferta 1.png", "UTF-8"))
                    .contains("\"name\":\"oferta_1.png\""));
            assertTrue(request("GET", "/configura/data", null, null).contains("\"oferta_1.png\""));
            assertEquals("PNGDATA", request("GET", "/media/oferta_1.png", null, null));
            assertEquals("{\"success\":true}", post("/configura/delete", "{\"name\":\"oferta_1.png\"}"));
            request("GET", "/media/oferta_1.png", null, null);
            assertEquals(404, status);
            // Deleting the built-in image answers success false, and the file is still served with
            // status 200.
            assertEquals("{\"success\":false}", post("/configura/delete", "{\"name\":\"" + builtIn + "\"}"));
            request("GET", "/media/" + URLEncoder.encode(builtIn, "UTF-8"), null, null);
            assertEquals(200, status);
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
