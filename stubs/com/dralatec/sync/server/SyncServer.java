// Stand-in for the sync server, which is the maker's and cannot be had: serves the sync protocol
// over HTTP on 127.0.0.1 from the config it is given, and keeps the events it gets.
package com.dralatec.sync.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncServer {

    /** Each event posted to /event, as {"name": ..., "extras": {...}}. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();

    private final JSONObject mConfig;
    private HttpServer mServer;

    /**
     * config: {"metadata": {component: {"lastUpdate": n, "model": {...}}}, "state": {...},
     * "request": [labels]}. Updates and resets of the state are written into it.
     */
    public SyncServer(JSONObject config) {
        mConfig = config;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            JSONObject answer = answer(exchange.getRequestURI().getPath(), body);
            if (answer == null) {
                status = 400;
                reply = "unknown path";
            } else {
                reply = answer.toString();
            }
        } catch (JSONException e) {
            status = 400;
            reply = "bad JSON: " + e.getMessage();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject body) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONObject state = mConfig.getJSONObject("state");
        switch (path) {
            case "/model":
                JSONObject metaData = new JSONObject();
                JSONObject components = mConfig.getJSONObject("metadata");
                Iterator<String> names = components.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    JSONObject component = components.getJSONObject(name);
                    if (component.optLong("lastUpdate") > body.optLong(name + "LastUpdate", -1L)) {
                        metaData.put(name, component);
                    }
                }
                return answer.put("metadata", metaData);
            case "/state":
                return answer.put("state", state).put("request", mConfig.getJSONArray("request"));
            case "/state/update":
                Iterator<String> keys = body.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    state.put(key, body.get(key));
                }
                return answer;
            case "/state/reset":
                mConfig.put("state", new JSONObject());
                return answer;
            case "/event":
                System.out.println("SyncServer recorded event " + body);
                events.add(body);
                return answer;
            default:
                return null;
        }
    }
}
