/*
 * Stand-in for the Aliyun OSS server, which can't be reached here; it is not the real service.
 * It answers the path-style requests that the OSS SDK sends to an IP endpoint, keeping objects
 * in memory: PUT /{bucket}/{key} stores the body, GET returns it, HEAD tells whether it exists.
 * Query strings are ignored. Run alone with: java stubs/com/ellerix/oss/stub/OssStub.java PORT
 */
package com.ellerix.oss.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OssStub {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * Starts listening on 127.0.0.1.
     *
     * @param port the port, or 0 for a free one
     */
    public OssStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * @return the endpoint without scheme, e.g. 127.0.0.1:9000
     */
    public String getEndpoint() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] object = objects.get(path);
        switch (exchange.getRequestMethod()) {
            case "PUT" -> {
                objects.put(path, body);
                exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                exchange.sendResponseHeaders(200, -1);
            }
            case "GET" -> {
                exchange.sendResponseHeaders(object == null ? 404 : 200, object == null ? -1 : object.length);
                if (object != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(object);
                    }
                }
            }
            case "HEAD" -> {
                if (object != null) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.length));
                }
                exchange.sendResponseHeaders(object == null ? 404 : 200, -1);
            }
            default -> exchange.sendResponseHeaders(405, -1);
        }
        exchange.close();
    }

    private static String md5(byte[] body) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(body));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        OssStub stub = new OssStub(Integer.parseInt(args[0]));
        System.out.println("OSS stand-in listening on " + stub.getEndpoint());
    }
}
