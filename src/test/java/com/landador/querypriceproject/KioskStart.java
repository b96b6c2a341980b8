package com.landador.querypriceproject;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The kiosk's start (README, ./kiosk.sh), not a test: Robolectric hosts MainActivity as the device
 * does, with a shop price server of its own on 127.0.0.1:8069 (-Dkiosk.price.port; products from
 * kiosk-products.tsv) and a discovery responder that gives its address. Each
 * line read from the file or FIFO named by -Dkiosk.input is typed in as a scan; then the screen is
 * printed. "shot FILE.png" writes a picture of the window. The input's end ends the kiosk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskStart {
    private static final String END = "\u0000end";

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(System.getProperty("kiosk.input")), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.out.println("kiosk: cannot read input: " + e);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        try (PriceServer server = new PriceServer(Integer.getInteger("kiosk.price.port", 8069));
             DiscoveryResponder responder = new DiscoveryResponder("SERVER_IP:127.0.0.1:" + server.port())) {
            try (BufferedReader products = new BufferedReader(new InputStreamReader(
                    KioskStart.class.getResourceAsStream("/kiosk-products.tsv"), StandardCharsets.UTF_8))) {
                for (String line; (line = products.readLine()) != null; ) {
                    String[] f = line.split("\t");
                    server.product(f[0], f[1], f[2], Integer.parseInt(f[3]));
                }
            }
            System.out.println("kiosk: discovery responder on 127.0.0.1:8886 answers SERVER_IP:127.0.0.1:" + server.port());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            System.out.println("kiosk: started; config page http://127.0.0.1:8899/configura (password 1688)");
            System.out.println("kiosk: price server on 127.0.0.1:" + server.port() + "; point the kiosk at it by typing:");
            System.out.println("{\"wifiName\":\"Tienda\",\"wifiPwd\":\"clave1234\",\"ip\":\"127.0.0.1\",\"port\":\""
                    + server.port() + "\",\"shopName\":\"Mi Tienda\",\"unit\":\"€\"}");
            for (String line; !END.equals(line = waitForLine(lines)); ) {
                if (line.startsWith("shot ")) {
                    shot(activity.getWindow().getDecorView(), line.substring(5).trim());
                } else if (!line.isEmpty()) {
                    typeAndShow(activity, line);
                }
            }
            controller.pause().stop().destroy();
        }
    }

    /** Keeps the main looper running in real time until a line comes. */
    private static String waitForLine(BlockingQueue<String> lines) {
        while (lines.isEmpty()) {
            Screen.pass(20);
        }
        return lines.poll();
    }

    private static void typeAndShow(MainActivity activity, String line) {
        String before = screen(activity);
        Screen.type(activity, line);
        Screen.waitUntil(() -> !screen(activity).equals(before), 12000);
        Screen.pass(200);
        System.out.println(screen(activity));
    }

    /** What the screen shows now, with the last toast and the last spoken text. */
    private static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        if (activity.findViewById(R.id.ll_have_price).getVisibility() == View.VISIBLE) {
            out.append("product: ").append(Screen.text(activity, R.id.tv_name))
                    .append("\nprice: ").append(Screen.text(activity, R.id.tv_price));
            if (activity.findViewById(R.id.ll_new_price).getVisibility() == View.VISIBLE) {
                out.append("\ndiscount: ").append(Screen.text(activity, R.id.tv_discount).trim())
                        .append(' ').append(Screen.text(activity, R.id.tv_discount_price));
            }
            out.append('\n');
        }
        if (activity.findViewById(R.id.ll_not_have_price).getVisibility() == View.VISIBLE) {
            out.append("not found: ").append(Screen.text(activity, R.id.tv_code)).append('\n');
        }
        out.append("shop: ").append(Screen.text(activity, R.id.tv_shop_name))
                .append("\ntoast: ").append(ShadowToast.getTextOfLatestToast())
                .append(" (").append(ShadowToast.shownToastCount()).append(")")
                .append("\nspoken: ").append(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText())
                .append(" (").append(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size())
                .append(")");
        return out.toString();
    }

    private static void shot(View window, String file) throws Exception {
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("kiosk: wrote " + file);
    }
}
