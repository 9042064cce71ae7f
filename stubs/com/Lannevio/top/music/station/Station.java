/*
 * Holds one audio file in memory and counts its listeners while serving it over the JDK's built-in
 * HTTP server. The constructor reads the title once from the file's comment header, and start must
 * run before stop, which uses the server that start creates. Each stream request adds the caller's
 * address to the unique set and raises the listener count and peak. It then writes quarter-second
 * chunks until a write fails or its thread is interrupted, and then lowers the count again. The
 * status handler reads those same shared counters.
 */
package com.Lannevio.top.music.station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a live stream station, a server outside this project. It streams one Ogg Vorbis
 * file over and over at "/" to each listener, paced at its bitrate, and serves its status page at
 * "/7.html": one line of current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate (kbps) and the file's title tag.
 *
 * <pre>java -cp target/classes com.Lannevio.top.music.station.Station [port] [file] [kbps]</pre>
 */
public final class Station {
    private static final int MAX_LISTENERS = 32;

    private final byte[] audio;
    private final String title;
    private final int bitrate;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public Station(byte[] audio, int bitrate) {
        this.audio = audio;
        this.bitrate = bitrate;
        this.title = vorbisComments(audio).getOrDefault("TITLE", "");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        String file = args.length > 1 ? args[1] : "src/main/assets/Audio599865/playlist_1040610_872899_599865/morning_tone.ogg";
        int kbps = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        Station station = new Station(Files.readAllBytes(Paths.get(file)), kbps);
        System.out.println("Station on http://localhost:" + station.start(port) + "/ playing " + station.title);
    }

    /**
     * Starts serving on localhost at port (0 for any free one) and returns the port.
     */
    public int start(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.createContext("/7.html", this::status);
        this.server.createContext("/", this::stream);
        this.server.start();
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
    }

    public String statusLine() {
        return this.listeners.get() + ",1," + this.peak.get() + "," + MAX_LISTENERS + "," + this.unique.size() + "," + this.bitrate + "," + this.title;
    }

    private void status(HttpExchange exchange) throws IOException {
        byte[] body = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        this.unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        this.peak.accumulateAndGet(this.listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.sendResponseHeaders(200, 0);
        int chunk = Math.max(this.bitrate * 1000 / 8 / 4, 1);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; ; offset = (offset + chunk) % this.audio.length) {
                out.write(this.audio, offset, Math.min(chunk, this.audio.length - offset));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // the listener hung up
        } finally {
            this.listeners.decrementAndGet();
        }
    }

    /**
     * The comments of an Ogg Vorbis file's comment header, names in upper case.
     */
    public static Map<String, String> vorbisComments(byte[] file) {
        Map<String, String> comments = new HashMap<>();
        byte[] marker = {3, 'v', 'o', 'r', 'b', 'i', 's'};
        for (int i = 0; i + marker.length + 8 < file.length; i++) {
            if (java.util.Arrays.equals(file, i, i + marker.length, marker, 0, marker.length)) {
                int at = i + marker.length;
                at += 4 + littleEndian(file, at);
                int count = littleEndian(file, at);
                at += 4;
                for (int c = 0; c < count && at + 4 <= file.length; c++) {
                    int length = littleEndian(file, at);
                    String comment = new String(file, at + 4, length, StandardCharsets.UTF_8);
                    at += 4 + length;
                    int equals = comment.indexOf('=');
                    if (equals > 0) {
                        comments.put(comment.substring(0, equals).toUpperCase(), comment.substring(equals + 1));
                    }
                }
                break;
            }
        }
        return comments;
    }

    private static int littleEndian(byte[] bytes, int at) {
        return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16 | (bytes[at + 3] & 0xff) << 24;
    }
}
