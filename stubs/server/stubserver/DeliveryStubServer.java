// Stand-in (stubs/): the delivery API and its notification socket can't be had here. This small
// working replacement (OkHttp's MockWebServer with a dispatcher of its own) serves what the app
// calls, keeps what it receives and answers from that. Started on 127.0.0.1 by the tests and by
// the start command, which point the app at it (see README).
package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Endpoints (under /api/ unless said): POST devices/register (Bearer auth; form fields),
 * POST devices/register-guest, POST items/{id}/image (multipart part "image", a JPEG),
 * GET config, the socket GET /socket?user_id=, and POST /stub/send-order?user_id= (JSON body),
 * which hands an order to that user's open socket.
 */
public final class DeliveryStubServer extends Dispatcher implements AutoCloseable {
    /** Registered devices by the bearer token they were registered with. */
    public final Map<String, Map<String, String>> devicesByToken = new ConcurrentHashMap<>();
    /** Guest devices by their FCM token. */
    public final Map<String, Map<String, String>> guestDevices = new ConcurrentHashMap<>();
    /** Uploaded item images by item id. */
    public final Map<String, byte[]> itemImages = new ConcurrentHashMap<>();
    /** Open sockets by user id (more than one while a reconnect's older socket is closing). */
    public final Map<String, List<WebSocket>> sockets = new ConcurrentHashMap<>();
    /** User ids whose socket has closed, in order. */
    public final List<String> closedSockets = new CopyOnWriteArrayList<>();

    private final MockWebServer server = new MockWebServer();

    public DeliveryStubServer() throws IOException {
        server.setDispatcher(this);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The API base URL, for the "delivery.api.base_url" property. */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/api/";
    }

    /** The socket URL, for the "delivery.socket.url" property. */
    public String socketUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/socket";
    }

    public int requestCount() {
        return server.getRequestCount();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String method = request.getMethod();
        if (method.equals("POST") && path.equals("/api/devices/register")) {
            String auth = request.getHeader("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                return json(401, "{\"error\":\"unauthenticated\"}");
            }
            devicesByToken.put(auth.substring(7), form(request));
            return json(200, "{\"registered\":true}");
        }
        if (method.equals("POST") && path.equals("/api/devices/register-guest")) {
            Map<String, String> fields = form(request);
            String token = fields.get("fcm_token");
            if (token == null || token.isEmpty()) {
                return json(422, "{\"error\":\"fcm_token required\"}");
            }
            guestDevices.put(token, fields);
            return json(200, "{\"registered\":true,\"guest\":true}");
        }
        if (method.equals("POST") && path.startsWith("/api/items/") && path.endsWith("/image")) {
            return upload(request, path.substring("/api/items/".length(), path.length() - "/image".length()));
        }
        if (method.equals("GET") && path.equals("/api/config")) {
            return json(200, "{\"api_domain\":\"http://127.0.0.1:" + server.getPort() + "/\",\"has_socket\":true}");
        }
        if (method.equals("GET") && path.equals("/socket")) {
            String userId = request.getRequestUrl().queryParameter("user_id");
            if (userId == null || userId.isEmpty()) {
                return json(400, "{\"error\":\"user_id required\"}");
            }
            return new MockResponse().withWebSocketUpgrade(new UserSocket(userId));
        }
        if (method.equals("POST") && path.equals("/stub/send-order")) {
            List<WebSocket> open = sockets.get(String.valueOf(request.getRequestUrl().queryParameter("user_id")));
            if (open == null) {
                return json(404, "{\"error\":\"user not connected\"}");
            }
            String order = request.getBody().readUtf8();
            boolean sent = false;
            for (WebSocket socket : open) {
                sent |= socket.send(order);
            }
            return json(sent ? 200 : 409, "{\"sent\":" + sent + "}");
        }
        return json(404, "{\"error\":\"not found\"}");
    }

    private MockResponse upload(RecordedRequest request, String itemId) {
        if (request.getHeader("Authorization") == null) {
            return json(401, "{\"error\":\"unauthenticated\"}");
        }
        MediaType type = MediaType.parse(String.valueOf(request.getHeader("Content-Type")));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) {
            return json(400, "{\"error\":\"multipart body required\"}");
        }
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                if (!disposition.contains("name=\"image\"")) {
                    continue;
                }
                ByteString bytes = part.body().readByteString();
                // A JPEG starts with the SOI marker FF D8.
                if (bytes.size() < 2 || bytes.getByte(0) != (byte) 0xFF || bytes.getByte(1) != (byte) 0xD8) {
                    return json(415, "{\"error\":\"image must be a JPEG\"}");
                }
                itemImages.put(itemId, bytes.toByteArray());
                return json(200, "{\"item_id\":\"" + itemId + "\",\"size\":" + bytes.size() + "}");
            }
        } catch (IOException e) {
            return json(400, "{\"error\":\"unreadable multipart body\"}");
        }
        return json(422, "{\"error\":\"part image required\"}");
    }

    private static Map<String, String> form(RecordedRequest request) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    @Override
    public void close() throws IOException {
        for (List<WebSocket> open : sockets.values()) {
            for (WebSocket socket : open) {
                socket.close(1001, "stub server stopping");
            }
        }
        server.shutdown();
    }

    private final class UserSocket extends WebSocketListener {
        private final String userId;

        UserSocket(String userId) {
            this.userId = userId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Added inside compute, so a socket of the same user closing meanwhile can't drop it.
            sockets.compute(userId, (id, open) -> {
                List<WebSocket> userSockets = open == null ? new CopyOnWriteArrayList<>() : open;
                userSockets.add(webSocket);
                return userSockets;
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            closed(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed(webSocket);
        }

        private void closed(WebSocket webSocket) {
            sockets.computeIfPresent(userId, (id, open) -> {
                if (open.remove(webSocket)) {
                    closedSockets.add(userId);
                }
                return open.isEmpty() ? null : open;
            });
        }
    }
}
