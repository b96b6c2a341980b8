/*
 * Runs an embedded HTTP server for configuring a carousel from a browser. It serves the config
 * page, a JSON snapshot of the current config and media list, and endpoints that update the config
 * and upload, delete or stream media files. Every request enters serve, which routes by URI and
 * method under the base path. A login post issues a cookie carrying this instance's random token,
 * which isAuthenticated then requires for each route isProtectedRequest matches. Config lives in
 * currentConfig, files in the injected CarouselMediaStore, and changes are reported through
 * Listener; stopServer undoes the Wi-Fi lock and network callback that startServer sets up.
 */
package com.landador.querypriceproject.carousel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NanoConfigServer extends NanoHTTPD {
    public static final int DEFAULT_PORT = 8899;
    public static final String DEFAULT_PATH = "/configura";
    /**
     * Compared verbatim against the submitted password field in login; any other value, including
     * a missing one, re-renders the login form with an error.
     */
    private static final String CONFIG_PASSWORD = "1688";
    /**
     * Cookie name written by login and looked for by isAuthenticated; both must agree or no
     * session ever authenticates.
     */
    private static final String AUTH_COOKIE = "carousel_auth";
    private static final String TAG = "CarouselConfigServer";

    /**
     * onConfigChanged fires after a config POST is stored, onMediaChanged after an upload or a
     * delete that removed a file, and onServerStartResult once per startServer call, whether start
     * succeeded or not.
     */
    public interface Listener {
        void onConfigChanged(CarouselConfig config);
        void onMediaChanged();
        void onServerStartResult(boolean success, String message);
    }

    private final Context context;
    private final CarouselMediaStore mediaStore;
    private final Listener listener;
    private final Gson gson = new Gson();

    private final String path;
    /**
     * Replaced only through setConfig or updateConfig, both of which pass the value through
     * CarouselConfigStore.normalize first; serveData reports whatever is held here.
     */
    private CarouselConfig currentConfig = CarouselConfigStore.defaultConfig();
    /**
     * Generated once per server object and shared by every login, so cookies issued by an earlier
     * instance stop matching once a new instance is created.
     */
    private final String authToken = UUID.randomUUID().toString();

    /**
     * Filled once in the constructor and never reloaded; serveHtml returns it unchanged.
     */
    private String htmlTemplate;

    /**
     * Held between startServer and stopServer; stays null if the Wi-Fi service was unavailable or
     * lock creation failed.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Non-null only while a Wi-Fi callback is registered, which lets stopServer unregister it
     * exactly once.
     */
    private ConnectivityManager.NetworkCallback wifiCallback;

    /**
     * Keeps the application context so the server does not hold on to a shorter-lived one, then
     * loads the page and seeds built-in media before any request can arrive.
     */
    public NanoConfigServer(Context context, int port, String path, CarouselMediaStore mediaStore, Listener listener) {
        super(port);
        this.context = context.getApplicationContext();
        this.path = path;
        this.mediaStore = mediaStore;
        this.listener = listener;
        loadHtmlTemplate();
        BuiltInCarouselMedia.ensureSeeded(this.context, this.mediaStore);
    }

    /**
     * Normalizes before storing, so the value served by serveData has the same shape whether it
     * came from the app or from a browser POST.
     */
    public void setConfig(CarouselConfig config) {
        this.currentConfig = CarouselConfigStore.normalize(config);
    }

    /**
     * Reads the config.html asset line by line, appending a newline after each line. On an
     * IOException a one-line error page is stored instead, so htmlTemplate is never null when
     * serveHtml runs.
     */
    private void loadHtmlTemplate() {
        try (InputStream is = context.getAssets().open("config.html");
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            htmlTemplate = sb.toString();
        } catch (IOException e) {
            Log.e(TAG, "Load config.html failed", e);
            htmlTemplate = "<h1>Error loading config page</h1>";
        }
    }

    /**
     * The Wi-Fi lock and network binding run only after start returns, because an IOException from
     * start skips them. The listener then receives either (true, "started") or (false, the
     * exception message).
     */
    public void startServer() {
        boolean started = true;
        String message = "started";
        try {
            // Uses the library's default socket read timeout; false makes the listener threads
            // non-daemon.
            start(SOCKET_READ_TIMEOUT, false);
            acquireWifiLock();
            bindToBestNetwork();
            Log.i(TAG, "Config server started on port " + getListeningPort());
        } catch (IOException e) {
            started = false;
            message = e.getMessage();
            Log.e(TAG, "Config server start failed", e);
        }
        if (listener != null) {
            listener.onServerStartResult(started, message);
        }
    }

    /**
     * Stops the listener first so no request runs while the lock is released, then unregisters the
     * callback if one is registered. Nulling the field makes a second call skip the unregister.
     */
    public void stopServer() {
        stop();
        releaseWifiLock();
        if (wifiCallback != null) {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(wifiCallback);
            wifiCallback = null;
        }
    }

    /**
     * The login routes are checked before the auth gate so signed-out clients can reach them. For
     * an unauthenticated GET of the base path the gate returns the login form, and for any other
     * protected request it returns a 401 JSON body. Example: GET path + "/data" without the cookie
     * gives 401, while GET path gives the login page. Unmatched requests get 404, and any
     * exception thrown while handling a route becomes a plain 500.
     */
    @Override
    public Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            Method method = session.getMethod();

            if ((path + "/login").equals(uri) && Method.POST.equals(method)) {
                return login(session);
            }
            if ((path + "/login").equals(uri) && Method.GET.equals(method)) {
                return serveLogin(null);
            }
            if (isProtectedRequest(uri) && !isAuthenticated(session)) {
                // POST to the base path also lands here and receives the JSON 401, not the form,
                // because only GET renders the login page.
                return path.equals(uri) && Method.GET.equals(method) ? serveLogin(null) : unauthorizedResponse();
            }

            if (path.equals(uri) && Method.GET.equals(method)) {
                return serveHtml();
            }
            if ((path + "/data").equals(uri) && Method.GET.equals(method)) {
                return serveData();
            }
            if (path.equals(uri) && Method.POST.equals(method)) {
                return updateConfig(session);
            }
            if ((path + "/upload").equals(uri) && Method.POST.equals(method)) {
                return uploadMedia(session);
            }
            if ((path + "/delete").equals(uri) && Method.POST.equals(method)) {
                return deleteMedia(session);
            }
            // Media URLs sit outside the base path, which is why the login cookie is set with
            // Path=/.
            if (uri.startsWith("/media/") && Method.GET.equals(method)) {
                return serveMedia(uri.substring("/media/".length()));
            }

            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
        } catch (Exception e) {
            Log.e(TAG, "request error", e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Error");
        }
    }

    /**
     * The base path matches exactly, the other routes by prefix, so path + "/dataX" still counts
     * as protected even though it later falls through to 404. Any other URI outside these routes
     * is not gated and simply reaches 404.
     */
    private boolean isProtectedRequest(String uri) {
        return path.equals(uri)
                || uri.startsWith(path + "/data")
                || uri.startsWith(path + "/upload")
                || uri.startsWith(path + "/delete")
                || uri.startsWith("/media/");
    }

    /**
     * Splits the Cookie header on ';', trims each item and cuts it at the first '='. Items with no
     * name (index 0) or no '=' are skipped. Example: "a=1; carousel_auth=T" matches when T equals
     * authToken exactly, since values are not decoded.
     */
    private boolean isAuthenticated(IHTTPSession session) {
        String cookieHeader = session.getHeaders().get("cookie");
        if (cookieHeader == null || cookieHeader.trim().isEmpty()) {
            return false;
        }
        String[] parts = cookieHeader.split(";");
        for (String part : parts) {
            String item = part.trim();
            int index = item.indexOf('=');
            if (index <= 0) {
                continue;
            }
            String name = item.substring(0, index);
            String value = item.substring(index + 1);
            if (AUTH_COOKIE.equals(name) && authToken.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On a password match it redirects to the base path with the cookie. Path=/ makes the cookie
     * cover /media/ as well, and HttpOnly keeps it out of page scripts. A parse failure shows the
     * form with a different error message than a wrong password does.
     */
    private Response login(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            String password = getRequestValue(session, files, "password");
            if (!CONFIG_PASSWORD.equals(password)) {
                return serveLogin("密码错误");
            }

            Response response = newFixedLengthResponse(Response.Status.REDIRECT, "text/plain", "");
            response.addHeader("Location", path);
            response.addHeader("Set-Cookie", AUTH_COOKIE + "=" + authToken + "; Path=/; HttpOnly");
            return response;
        } catch (Exception e) {
            Log.e(TAG, "login failed", e);
            return serveLogin("登录失败");
        }
    }

    /**
     * Prefers the first value from the session's parsed parameters. Otherwise it parses the raw
     * postData as '&'-separated key=value pairs, URL-decoding both sides. It returns "" rather
     * than null when nothing matches, so callers can compare without a null check.
     */
    private String getRequestValue(IHTTPSession session, Map<String, String> files, String name) {
        Map<String, List<String>> params = session.getParameters();
        if (params.containsKey(name) && params.get(name) != null && !params.get(name).isEmpty()) {
            return params.get(name).get(0);
        }

        String postData = files.get("postData");
        if (postData == null) {
            return "";
        }
        String[] pairs = postData.split("&");
        for (String pair : pairs) {
            int index = pair.indexOf('=');
            // Pairs with no '=' or an empty key are ignored, and the first matching key wins.
            if (index <= 0) {
                continue;
            }
            String key = decode(pair.substring(0, index));
            if (name.equals(key)) {
                return decode(pair.substring(index + 1));
            }
        }
        return "";
    }

    /**
     * URLDecoder throws on malformed escapes such as "%zz"; these, like any other exception here,
     * turn into an empty string, so they compare as a missing value.
     */
    private String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A null or blank error omits the error block. Any other message is escaped before being
     * inserted, and the form posts back to path + "/login" so login handles the submission.
     */
    private Response serveLogin(String error) {
        String errorHtml = error == null || error.trim().isEmpty()
                ? ""
                : "<div class=\"error\">" + escapeHtml(error) + "</div>";
        String html = "<!DOCTYPE html>"
                + "<html lang=\"zh-CN\"><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\">"
                + "<title>轮播配置登录</title>"
                + "<style>"
                + "*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;font-family:-apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,sans-serif;background:#f5f5f5;color:#333}"
                + ".panel{width:min(360px,calc(100vw - 32px));background:#fff;border-radius:8px;padding:24px;box-shadow:0 2px 12px rgba(0,0,0,.12)}"
                + "h1{font-size:20px;margin:0 0 20px}label{display:block;font-size:14px;color:#666;margin-bottom:8px}"
                + "input{width:100%;height:42px;border:1px solid #ddd;border-radius:4px;padding:0 12px;font-size:16px}"
                + "button{width:100%;height:42px;margin-top:16px;border:none;border-radius:4px;background:#1976D2;color:#fff;font-size:15px;cursor:pointer}"
                + ".error{margin-bottom:12px;color:#d32f2f;font-size:14px}"
                + "</style></head><body><form class=\"panel\" method=\"post\" action=\"" + path + "/login\">"
                + "<h1>轮播配置登录</h1>" + errorHtml
                + "<label>访问密码</label><input name=\"password\" type=\"password\" autocomplete=\"current-password\" autofocus>"
                + "<button type=\"submit\">登录</button></form></body></html>";
        return newFixedLengthResponse(Response.Status.OK, "text/html;charset=UTF-8", html);
    }

    private String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        // The ampersand is replaced first so the entities produced by later replacements are not
        // escaped again; "<a>" becomes "&lt;a&gt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Gives script clients on protected routes a machine-readable failure instead of an HTML page.
     */
    private Response unauthorizedResponse() {
        return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json;charset=UTF-8",
                "{\"success\":false,\"error\":\"unauthorized\"}");
    }

    private Response serveHtml() {
        return newFixedLengthResponse(Response.Status.OK, "text/html;charset=UTF-8", htmlTemplate);
    }

    /**
     * Seeds built-ins again before listing so the media array includes them. The body has the form
     * {"config": ..., "media": [names]}.
     */
    private Response serveData() {
        BuiltInCarouselMedia.ensureSeeded(context, mediaStore);
        JsonObject object = new JsonObject();
        object.add("config", gson.toJsonTree(currentConfig));
        List<String> media = mediaStore.list();
        object.add("media", gson.toJsonTree(media));
        String json = gson.toJson(object);
        return newFixedLengthResponse(Response.Status.OK, "application/json;charset=UTF-8", json);
    }

    /**
     * Expects the raw request body in postData to be a JSON CarouselConfig. The normalized result
     * is stored before the listener hears about it. Any parse or normalize exception yields a 200
     * reply with success false, and currentConfig stays unchanged in that case.
     */
    private Response updateConfig(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            String postData = files.get("postData");
            CarouselConfig updated = gson.fromJson(postData, CarouselConfig.class);
            currentConfig = CarouselConfigStore.normalize(updated);
            if (listener != null) {
                listener.onConfigChanged(currentConfig);
            }
            return jsonResponse(true);
        } catch (Exception e) {
            Log.e(TAG, "updateConfig failed", e);
            return jsonResponse(false);
        }
    }

    /**
     * The stored name comes from the first non-blank source: the URL-decoded X-Filename header
     * (kept raw if decoding fails), then the parameter parsed for the "file" field, then the temp
     * file's own name. baseName is applied before the temp-name fallback. The reply reports the
     * name of the File the store returned.
     */
    private Response uploadMedia(IHTTPSession session) {
        try {
            String filename = session.getHeaders().get("x-filename");
            if (filename != null && !filename.trim().isEmpty()) {
                try {
                    filename = URLDecoder.decode(filename, "UTF-8");
                } catch (Exception e) {
                    Log.w(TAG, "Failed to decode X-Filename header", e);
                }
            }

            Map<String, String> files = new HashMap<>();
            try {
                // Body parsing failures are reported as 400 with the exception message, distinct
                // from the 500 returned for storage failures further down.
                session.parseBody(files);
            } catch (IOException | ResponseException e) {
                Log.e(TAG, "parseBody failed", e);
                JsonObject errorObj = new JsonObject();
                errorObj.addProperty("success", false);
                errorObj.addProperty("error", e.getMessage());
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json;charset=UTF-8", gson.toJson(errorObj));
            }

            // After parseBody, the multipart part named "file" is available here as the path of a
            // temporary copy of its content.
            String tempPath = files.get("file");
            if (tempPath == null || tempPath.trim().isEmpty()) {
                JsonObject errorObj = new JsonObject();
                errorObj.addProperty("success", false);
                errorObj.addProperty("error", "No file uploaded");
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json;charset=UTF-8", gson.toJson(errorObj));
            }

            File tempFile = new File(tempPath);
            if (!tempFile.exists()) {
                JsonObject errorObj = new JsonObject();
                errorObj.addProperty("success", false);
                errorObj.addProperty("error", "Temp file not found");
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json;charset=UTF-8", gson.toJson(errorObj));
            }

            if (filename == null || filename.trim().isEmpty()) {
                Map<String, List<String>> params = session.getParameters();
                if (params.containsKey("file") && params.get("file") != null && !params.get("file").isEmpty()) {
                    filename = params.get("file").get(0);
                }
            }
            if (filename != null) {
                filename = baseName(filename);
            }
            if (filename == null || filename.trim().isEmpty()) {
                filename = tempFile.getName();
            }

            File saved;
            // The temp file is deleted on both paths, success and failure, so a failed save does
            // not leave the upload behind.
            try (InputStream input = new FileInputStream(tempFile)) {
                saved = mediaStore.save(filename, input);
            } catch (Throwable t) {
                // Drop the temp upload before passing the failure on
                tempFile.delete();
                throw t;
            }
            tempFile.delete();

            if (listener != null) {
                listener.onMediaChanged();
            }

            JsonObject resp = new JsonObject();
            resp.addProperty("success", true);
            resp.addProperty("name", saved.getName());
            return newFixedLengthResponse(Response.Status.OK, "application/json;charset=UTF-8", gson.toJson(resp));
        } catch (Exception e) {
            Log.e(TAG, "uploadMedia failed", e);
            JsonObject errorObj = new JsonObject();
            errorObj.addProperty("success", false);
            errorObj.addProperty("error", e.getMessage());
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json;charset=UTF-8", gson.toJson(errorObj));
        }
    }

    /**
     * File.getName keeps only the text after the last separator, so "a/b/c.jpg" becomes "c.jpg". A
     * result of "." or ".." is turned into "", which makes uploadMedia fall back to the temp file
     * name.
     */
    private static String baseName(String name) {
        String base = new File(name).getName();
        return ".".equals(base) || "..".equals(base) ? "" : base;
    }

    /**
     * Reads {"name": ...} from the JSON body. Built-in names are refused before the store is
     * touched, and a missing name gives false. The listener fires only when the store reports an
     * actual delete.
     */
    private Response deleteMedia(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            String postData = files.get("postData");
            JsonObject obj = gson.fromJson(postData, JsonObject.class);
            String name = obj != null && obj.has("name") ? obj.get("name").getAsString() : null;
            if (BuiltInCarouselMedia.isBuiltIn(name)) {
                return jsonResponse(false);
            }
            boolean deleted = name != null && mediaStore.delete(name);
            if (deleted && listener != null) {
                listener.onMediaChanged();
            }
            return jsonResponse(deleted);
        } catch (Exception e) {
            Log.e(TAG, "deleteMedia failed", e);
            return jsonResponse(false);
        }
    }

    /**
     * Always answers 200; success or failure is carried only in the body.
     */
    private Response jsonResponse(boolean success) {
        return newFixedLengthResponse(Response.Status.OK, "application/json;charset=UTF-8", "{\"success\":" + success + "}");
    }

    /**
     * Decodes the name taken from the URL and, for built-in names, runs seeding again before
     * resolving it. The MIME type is chosen from the lowercased extension, defaulting to
     * application/octet-stream; for example "Clip.MP4" is served as video/mp4. The file is
     * streamed with its exact length. Built-in items get no-cache headers so clients fetch them
     * again on every request.
     */
    private Response serveMedia(String encodedName) {
        try {
            String decodedName = URLDecoder.decode(encodedName, "UTF-8");
            boolean builtInMedia = BuiltInCarouselMedia.isBuiltIn(decodedName);
            if (builtInMedia) {
                BuiltInCarouselMedia.ensureSeeded(context, mediaStore);
            }
            File file = mediaStore.resolve(decodedName);
            if (file == null || !file.exists()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found");
            }

            String mimeType = "application/octet-stream";
            String lowerName = decodedName.toLowerCase();

            if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) {
                mimeType = "image/jpeg";
            } else if (lowerName.endsWith(".png")) {
                mimeType = "image/png";
            } else if (lowerName.endsWith(".gif")) {
                mimeType = "image/gif";
            } else if (lowerName.endsWith(".webp")) {
                mimeType = "image/webp";
            } else if (lowerName.endsWith(".bmp")) {
                mimeType = "image/bmp";
            } else if (lowerName.endsWith(".mp4")) {
                mimeType = "video/mp4";
            } else if (lowerName.endsWith(".webm")) {
                mimeType = "video/webm";
            } else if (lowerName.endsWith(".mov")) {
                mimeType = "video/quicktime";
            } else if (lowerName.endsWith(".avi")) {
                mimeType = "video/x-msvideo";
            } else if (lowerName.endsWith(".mkv")) {
                mimeType = "video/x-matroska";
            } else if (lowerName.endsWith(".mp3")) {
                mimeType = "audio/mpeg";
            } else if (lowerName.endsWith(".wav")) {
                mimeType = "audio/wav";
            } else if (lowerName.endsWith(".ogg")) {
                mimeType = "audio/ogg";
            } else if (lowerName.endsWith(".m4a")) {
                mimeType = "audio/mp4";
            } else if (lowerName.endsWith(".aac")) {
                mimeType = "audio/aac";
            }

            InputStream inputStream = new FileInputStream(file);
            Response response = newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, file.length());
            if (builtInMedia) {
                response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
                response.addHeader("Pragma", "no-cache");
                response.addHeader("Expires", "0");
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, "serveMedia failed", e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error: " + e.getMessage());
        }
    }

    /**
     * The high-performance lock keeps the Wi-Fi radio from dropping into power save while the
     * server runs. Failures are only logged, so startServer still reports success.
     */
    private void acquireWifiLock() {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Carousel::WifiLock");
                wifiLock.acquire();
            }
        } catch (Exception e) {
            Log.e(TAG, "acquireWifiLock failed", e);
        }
    }

    /**
     * Releases only a lock that is still held; a failed release is logged and the field is cleared
     * anyway.
     */
    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            try {
                wifiLock.release();
            } catch (Exception e) {
                Log.e(TAG, "releaseWifiLock failed", e);
            }
            wifiLock = null;
        }
    }

    private void bindToBestNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            // Bind the process to Wi-Fi whenever a Wi-Fi network becomes available
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Routes all of this process's new sockets over the Wi-Fi network that just
                    // became available; each newly available Wi-Fi network replaces the previous
                    // binding.
                    cm.bindProcessToNetwork(network);
                }
            };
            cm.registerNetworkCallback(request, callback);
            // Unregistered again in stopServer()
            wifiCallback = callback;
        } catch (Exception e) {
            Log.e(TAG, "bindToBestNetwork failed", e);
        }
    }
}
