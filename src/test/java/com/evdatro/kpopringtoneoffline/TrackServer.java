package com.evdatro.kpopringtoneoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The tests' server of remote tracks on this machine: /tone.mp3 sends the whole track at once,
 * /slow.mp3 sends its first part and the rest only once released.
 */
class TrackServer {
    final HttpServer server;
    final String base;
    private final CountDownLatch releaseSlow = new CountDownLatch(1);

    TrackServer(byte[] track, int firstPart) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            OutputStream out = exchange.getResponseBody();
            out.write(track, 0, firstPart);
            out.flush();
            try {
                releaseSlow.await(10, TimeUnit.SECONDS);
                out.write(track, firstPart, track.length - firstPart);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Lets /slow.mp3 send the rest of its track. */
    void releaseSlow() {
        releaseSlow.countDown();
    }

    void stop() {
        releaseSlow.countDown();
        server.stop(0);
    }
}
