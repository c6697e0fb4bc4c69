package com.garrafen.webservice;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the maker's web service, which can't be had here: a small HTTP server on this
 * machine serving users, products and firmware releases from a data folder (users.json,
 * products.json, releases.json and firmware/ID/NAME), with the devices registered kept in memory.
 * Errors are a ServiceError body, {code, message}, with the HTTP status.
 */
public final class ServiceStub {
    private final Path data;
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();

    private ServiceStub(Path data) {
        this.data = data;
    }

    /** Arguments: the data folder and the port. */
    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
    }

    /** Serves the data folder on a port of this machine's loopback address, 0 for a free one, and gives the port. */
    public static int start(Path data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/", new ServiceStub(data)::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        boolean get = exchange.getRequestMethod().equals("GET");
        JsonObject user = user(exchange);

        if (path[0].equals("auth") && user != null) {
            JsonObject session = new JsonObject();
            session.addProperty("token", UUID.randomUUID().toString());
            session.add("organizationId", user.get("organizationId"));
            send(exchange, 200, session);
        } else if (path[0].equals("auth")) {
            error(exchange, 401, "Wrong e-mail or password");
        } else if (path[0].equals("releases") && path.length == 2) {
            send(exchange, 200, read("releases.json"));
        } else if (path[0].equals("releases") && path.length == 4) {
            File[] files = data.resolve("firmware").resolve(path[3]).toFile().listFiles((dir, name) -> name.equalsIgnoreCase(path[2]));
            if (files == null || files.length == 0)
                error(exchange, 404, "No file " + path[2] + " in release " + path[3]);
            else
                send(exchange, 200, Files.readAllBytes(files[0].toPath()));
        } else if (path[0].equals("licenses")) {
            error(exchange, 403, "This service issues no licence");
        } else if (!path[0].equals("devices")) {
            error(exchange, 404, "No resource " + exchange.getRequestURI().getPath());
        } else if (get) {
            JsonElement found = path[1].equals("products") ? read("products.json") : bySerialNumber(path[1]);
            if (found == null)
                error(exchange, 404, "No device " + path[1]);
            else
                send(exchange, 200, found);
        } else if (user == null) {
            error(exchange, 401, "Wrong e-mail or password");
        } else if (path.length == 1) {
            JsonObject device = body(exchange);
            if (bySerialNumber(device.get("serialNumber").getAsString()) != null) {
                error(exchange, 409, "The serial number " + device.get("serialNumber").getAsString() + " is registered already");
            } else {
                device.addProperty("uuid", UUID.randomUUID().toString());
                devices.put(device.get("uuid").getAsString(), device);
                send(exchange, 200, wrap(device));
            }
        } else if (path[1].equals("organization")) {
            JsonObject device = devices.get(path[3]);
            if (!user.get("organizationId").getAsString().equals(path[2])) {
                error(exchange, 403, "Not a user of organization " + path[2]);
            } else if (device == null) {
                error(exchange, 404, "No device " + path[3]);
            } else {
                device.addProperty("organizationId", Integer.parseInt(path[2]));
                JsonObject association = new JsonObject();
                association.addProperty("uuid", path[3]);
                association.add("organizationId", device.get("organizationId"));
                send(exchange, 200, association);
            }
        } else if (devices.containsKey(path[1])) {
            JsonObject device = body(exchange);
            device.addProperty("uuid", path[1]);
            devices.put(path[1], device);
            send(exchange, 200, wrap(device));
        } else {
            error(exchange, 404, "No device " + path[1]);
        }
    }

    /** The user whose HTTP Basic credentials the request carries, or null. */
    private JsonObject user(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        if (authorization == null || !authorization.startsWith("Basic "))
            return null;
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (JsonElement user : read("users.json").getAsJsonArray()) {
            JsonObject u = user.getAsJsonObject();
            if (credentials.length == 2 && u.get("email").getAsString().equals(credentials[0]) && u.get("password").getAsString().equals(credentials[1]))
                return u;
        }
        return null;
    }

    private JsonObject bySerialNumber(String serialNumber) {
        for (JsonObject device : devices.values())
            if (device.get("serialNumber").getAsString().equalsIgnoreCase(serialNumber))
                return device;
        return null;
    }

    private JsonElement read(String file) throws IOException {
        return new JsonParser().parse(Files.readString(data.resolve(file)));
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static JsonObject wrap(JsonObject device) {
        JsonObject response = new JsonObject();
        response.add("device", device);
        return response;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        send(exchange, status, error);
    }

    private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
