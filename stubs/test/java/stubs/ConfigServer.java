package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * Stand-in for the config server behind ABTestSetting's URLs: a small working replacement on
 * 127.0.0.1 that answers POST <base>/ab from a JSON config file of projects, each with id,
 * app_key, revision, interval_seconds and experiments (id, layer_id, variants with id, weight
 * and info). A device gets one variant per experiment, picked by weight with a stable hash of
 * its gaid and the experiment id.
 */
public class ConfigServer {

    private final JSONArray projects;
    private final HttpServer server;
    /** The body of the last request, for a test to read what the SDK sent. */
    public volatile JSONObject lastRequest;

    public ConfigServer(File config) throws Exception {
        projects = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("projects");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ab", this::handle);
        server.start();
    }

    /** The base URL that GslbSdk is to resolve ABTestSetting's domain to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            lastRequest = request;
            JSONObject project = findProject(request.optLong("project_id"));
            JSONObject answer = new JSONObject();
            if (project == null) {
                code = 404;
                answer.put("message", "no such project");
            } else if (!project.getString("app_key").equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                code = 401;
                answer.put("message", "illegal api key");
            } else if (request.optLong("revision") == project.getLong("revision")) {
                answer.put("message", "no new content");
            } else {
                answer.put("data", assign(project, request.getString("gaid")));
            }
            body = answer.put("status", code).toString();
        } catch (JSONException e) {
            code = 400;
            body = "{\"status\":400,\"message\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject findProject(long id) throws JSONException {
        for (int i = 0; i < projects.length(); i++) {
            if (projects.getJSONObject(i).getLong("id") == id) {
                return projects.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject assign(JSONObject project, String gaid) throws JSONException {
        JSONArray targetVars = new JSONArray();
        JSONArray experiments = project.getJSONArray("experiments");
        for (int i = 0; i < experiments.length(); i++) {
            JSONObject experiment = experiments.getJSONObject(i);
            JSONArray variants = experiment.getJSONArray("variants");
            long total = 0;
            for (int v = 0; v < variants.length(); v++) {
                total += variants.getJSONObject(v).getLong("weight");
            }
            CRC32 hash = new CRC32();
            hash.update((gaid + "/" + experiment.getLong("id")).getBytes(StandardCharsets.UTF_8));
            long point = total > 0 ? hash.getValue() % total : 0;
            for (int v = 0; v < variants.length(); v++) {
                JSONObject variant = variants.getJSONObject(v);
                point -= variant.getLong("weight");
                if (point < 0) {
                    targetVars.put(new JSONObject()
                            .put("exp_id", experiment.getLong("id"))
                            .put("layer_id", experiment.getLong("layer_id"))
                            .put("id", variant.getLong("id"))
                            .put("info", variant.getJSONObject("info")));
                    break;
                }
            }
        }
        return new JSONObject().put("target_vars", targetVars).put("project_info", new JSONObject()
                .put("id", project.getLong("id"))
                .put("revision", project.getLong("revision"))
                .put("interval_seconds", project.getLong("interval_seconds")));
    }
}
