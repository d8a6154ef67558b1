// Stand-in for the live-stream server the playlists' stream rows name: a Shoutcast-v1-style status page and silent audio.
package com.gallabex.streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves on 127.0.0.1 the status page /7.html ("currentlisteners,status,peak,max,unique,bitrate,
 * songtitle" in an HTML body) and, at /stream, one second of silent audio (audio/wav). Any other
 * path answers 404. Run by hand with {@code -Dgallabex.stream.port=8000} (the default).
 */
public class StreamServer {

    public static final String PORT_PROPERTY = "gallabex.stream.port";
    public static final int DEFAULT_PORT = 8000;

    public volatile int currentListeners = 3;
    public volatile int status = 1;
    public volatile int peakListeners = 12;
    public volatile int maxListeners = 100;
    public volatile int uniqueListeners = 2;
    public volatile int bitrate = 128;
    public volatile String songTitle = "Gallabex Radio - Silence";

    private final HttpServer server;

    /** Binds the port; 0 takes a free one (see {@link #getPort()}). */
    public StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/7.html".equals(path)) {
            String page = "<html><body>" + currentListeners + "," + status + "," + peakListeners
                    + "," + maxListeners + "," + uniqueListeners + "," + bitrate + "," + songTitle
                    + "</body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if ("/stream".equals(path)) {
            send(exchange, 200, "audio/wav", silentWav(8000));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    /** A PCM WAV file of the given number of 8-bit mono samples at 8 kHz, all silent (128). */
    static byte[] silentWav(int samples) {
        byte[] wav = new byte[44 + samples];
        putAscii(wav, 0, "RIFF");
        putInt(wav, 4, 36 + samples);
        putAscii(wav, 8, "WAVEfmt ");
        putInt(wav, 16, 16);
        wav[20] = 1;
        wav[22] = 1;
        putInt(wav, 24, 8000);
        putInt(wav, 28, 8000);
        wav[32] = 1;
        wav[34] = 8;
        putAscii(wav, 36, "data");
        putInt(wav, 40, samples);
        java.util.Arrays.fill(wav, 44, wav.length, (byte) 128);
        return wav;
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >>> (8 * i));
        }
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
        server.start();
        System.out.println("Stream server on http://127.0.0.1:" + server.getPort() + "/stream");
    }
}
