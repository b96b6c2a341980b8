/*
 * Stand-in (stubs/, see README) for the shop's own price server, which is outside the app and is
 * not rebuilt: run by the tests and the kiosk start on 127.0.0.1.
 */
package com.landador.querypriceproject;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A shop price server on 127.0.0.1 for the tests and the kiosk start: GET /get_articulo?code=X
 * answers what was set for X, and HTTP 404 with a JSON message for a code it does not know.
 */
public class PriceServer implements AutoCloseable {
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public PriceServer() throws IOException {
        this(0);
    }

    /** Listens on this port of 127.0.0.1 (0: any free one). */
    public PriceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/get_articulo", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String code = query == null || !query.startsWith("code=") ? "" : URLDecoder.decode(query.substring(5), "UTF-8");
            Object[] answer = answers.getOrDefault(code,
                    new Object[]{404, "{\"success\":false,\"msg\":\"Producto no encontrado\"}"});
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A product that the server knows: name, price as text, discount in whole percent. */
    public PriceServer product(String code, String name, String price, int discount) {
        return answer(code, 200, "{\"success\":true,\"data\":{\"nombreES\":\"" + name + "\",\"precioDetalle\":\""
                + price + "\",\"descuento\":" + discount + "}}");
    }

    public PriceServer answer(String code, int status, String body) {
        answers.put(code, new Object[]{status, body});
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
