package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a small HTTP server on the loopback address, at a port the system picks. It
 * answers each path with a status, a content type and a body; a body sent slowly stops after its
 * first half until released is counted down.
 */
final class LocalServer
{
    private final HttpServer server;
    final CountDownLatch released = new CountDownLatch(1);
    final CountDownLatch sentSlowly = new CountDownLatch(1);

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    String url(String path) {
        // The port is read back from the bound address, since the system picked it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    LocalServer serve(String path, final int status, final String contentType, final byte[] body, final boolean slowly) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length is always the full body, so a client of a slow route waits for
            // the rest instead of seeing the end of the body.
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            try {
                // For 64 KiB the first write is 32768 bytes. With an odd length, the second half
                // gets the extra byte.
                out.write(body, 0, slowly ? body.length / 2 : body.length);
                out.flush();
                if (slowly) {
                    // The wait ends after ten seconds at most. Its result is not checked, so the
                    // rest is sent either way.
                    released.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                    out.flush();
                    sentSlowly.countDown();
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            exchange.close();
        });
        return this;
    }

    void stop() {
        // This releases any response held at its halfway point before the server stops without
        // delay.
        released.countDown();
        server.stop(0);
    }
}
