/*
 * Stand-in for the radio stations' servers (stream servers, their SHOUTcast status pages, remote playlists and
 * the files the app downloads), which can't be had here. It runs on this machine only (127.0.0.1) and makes all
 * of its audio itself (sine tones); nothing is fetched. Base URL http://localhost:8765/ (the port is a parameter).
 *   /files/<name>          short PCM WAV tracks and .m3u / .pls playlists listing tracks on this server
 *   /live/<mount>          a live stream: a WAV header, then tone data, chunked, for as long as the client stays
 *   /live/<mount>/7.html   SHOUTcast-style status: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                          UNIQUELISTENERS,BITRATE,SONGTITLE (unique = distinct client addresses connected now)
 * Anything else answers 404; an offline or full mount answers 503 to a listener.
 * Start: StationServer.start(port) (stop() ends it), or from a shell:
 *   java stubs/com/mivorio/dev127586/stationserver/StationServer.java [port]
 */
package com.mivorio.dev127586.stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer {
    private static final int FILE_RATE = 8000;
    private static final long SONG_MS = 30000;

    /** A live mount: its titles (one after another, SONG_MS each, each with its own tone) and its listeners. */
    private static final class Mount {
        final boolean online;
        final int rate, max;
        final String[] titles;
        final int[] tones;
        final List<InetAddress> listeners = new ArrayList<>();
        int peak;

        Mount(boolean online, int rate, int max, String[] titles, int[] tones) {
            this.online = online; this.rate = rate; this.max = max; this.titles = titles; this.tones = tones;
        }

        int bitrate() { return rate * 16 / 1000; }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final long started = System.currentTimeMillis();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, Mount> mounts = new LinkedHashMap<>();

    private StationServer(int port) throws IOException {
        String base = "http://localhost:" + port + "/";
        files.put("tone-a.wav", track(440, FILE_RATE * 3 / 2));
        files.put("tone-b.wav", track(554, FILE_RATE));
        files.put("tone-c.wav", track(659, FILE_RATE * 2));
        files.put("tones.m3u", ("#EXTM3U\n#EXTINF:2,Tone A\n" + base + "files/tone-a.wav\n#EXTINF:1,Tone B\n" + base
                + "files/tone-b.wav\n#EXTINF:2,Tone C\n" + base + "files/tone-c.wav\n").getBytes(StandardCharsets.UTF_8));
        files.put("tones.pls", ("[playlist]\nNumberOfEntries=2\nFile1=" + base + "files/tone-b.wav\nTitle1=Tone B\n"
                + "Length1=1\nFile2=" + base + "files/tone-c.wav\nTitle2=Tone C\nLength2=2\nVersion=2\n")
                .getBytes(StandardCharsets.UTF_8));
        mounts.put("tones", new Mount(true, 8000, 32,
                new String[] {"Tone Radio - Morning A", "Tone Radio - Noon E"}, new int[] {440, 659}));
        mounts.put("chimes", new Mount(true, 16000, 4,
                new String[] {"Chime FM - High C", "Chime FM - Low G"}, new int[] {1047, 392}));
        mounts.put("offline", new Mount(false, 8000, 16, new String[] {"Night Air - Off the air"}, new int[] {330}));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-server");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at the given port. */
    public static StationServer start(int port) throws IOException {
        return new StationServer(port);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StationServer s = start(port);
        System.out.println("Station server at http://localhost:" + port + "/ files " + s.files.keySet()
                + ", live mounts " + s.mounts.keySet() + " (Ctrl-C stops it)");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath().replaceAll("//+", "/");
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                String name = path.substring(7);
                send(ex, 200, name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m3u") ? "audio/x-mpegurl"
                        : "audio/x-scpls", files.get(name));
            } else if (path.startsWith("/live/") && path.endsWith("/7.html")
                    && mounts.containsKey(path.substring(6, path.length() - 7))) {
                send(ex, 200, "text/html", status(mounts.get(path.substring(6, path.length() - 7))));
            } else if (path.startsWith("/live/") && mounts.containsKey(path.substring(6).replaceAll("/$", ""))) {
                stream(ex, mounts.get(path.substring(6).replaceAll("/$", "")));
            } else {
                send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }

    private int song(Mount m) {
        return (int) ((System.currentTimeMillis() - started) / SONG_MS % m.titles.length);
    }

    private byte[] status(Mount m) {
        int current, unique, peak;
        synchronized (m) {
            current = m.listeners.size();
            unique = (int) m.listeners.stream().distinct().count();
            peak = m.peak;
        }
        return ("<html><body>" + current + "," + (m.online ? 1 : 0) + "," + peak + "," + m.max + "," + unique + ","
                + m.bitrate() + "," + m.titles[song(m)] + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** Sends the mount's audio until the client goes (a write fails) or the server stops. */
    private void stream(HttpExchange ex, Mount m) throws IOException {
        InetAddress who = ex.getRemoteAddress().getAddress();
        synchronized (m) {
            if (!m.online || m.listeners.size() >= m.max) {
                send(ex, 503, "text/plain", (m.online ? "Server full\n" : "Stream offline\n")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            m.listeners.add(who);
            m.peak = Math.max(m.peak, m.listeners.size());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.getResponseHeaders().set("icy-br", String.valueOf(m.bitrate()));
            if (ex.getRequestMethod().equals("HEAD")) {
                ex.sendResponseHeaders(200, -1);
                return;
            }
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(wav(m.rate, new byte[0], Integer.MAX_VALUE - 36));
            long n = 0;
            int chunk = m.rate / 5;
            while (!Thread.currentThread().isInterrupted()) {
                out.write(tone(m.rate, m.tones[song(m)], chunk, n));
                out.flush();
                n += chunk;
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // The client went away.
        } finally {
            synchronized (m) {
                m.listeners.remove(who);
            }
        }
    }

    /** count samples of a sine tone, 16-bit mono little-endian, starting at sample `from`. */
    private static byte[] tone(int rate, int hz, int count, long from) {
        ByteBuffer b = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (long i = from; i < from + count; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        return b.array();
    }

    /** A WAV track of the given tone, samples long. */
    private static byte[] track(int hz, int samples) {
        byte[] data = tone(FILE_RATE, hz, samples, 0);
        return wav(FILE_RATE, data, data.length);
    }

    /** A PCM WAV header (16-bit mono) declaring dataSize bytes of data, followed by data. */
    private static byte[] wav(int rate, byte[] data, int dataSize) {
        ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize).put(data);
        return b.array();
    }
}
