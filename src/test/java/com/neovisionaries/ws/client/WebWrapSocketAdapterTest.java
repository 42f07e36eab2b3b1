/*
 * Starts a local WebSocket server on a free port that echoes binary frames, then drives
 * WebWrapSocketAdapter through create, connectAsync, send and close, draining its queue with
 * existMsg and getMsg. Each queued Msg is read by id: 0 is a state change whose state is a
 * WebSocketState ordinal, 1 is received binary data, and 2 is an error with a WebSocketError
 * ordinal and text. The tests cover a direct exchange, the same exchange through a minimal HTTP
 * CONNECT proxy, a refused connection and a malformed URL.
 */
package com.neovisionaries.ws.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The wrapper's queue of socket events, against a binary echo peer on 127.0.0.1. */
public class WebWrapSocketAdapterTest {

    private WebSocketServer echo;
    /**
     * Counted down by onStart, so startEcho blocks until the server is listening before any test
     * connects.
     */
    private final CountDownLatch started = new CountDownLatch(1);

    @Before
    public void startEcho() throws Exception {
        // Port 0 lets the system pick a free port, which is read later with getPort().
        echo = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String message) { }
            // Only binary frames are echoed; text frames are dropped.
            @Override public void onMessage(WebSocket conn, ByteBuffer message) { conn.send(message); }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { started.countDown(); }
        };
        echo.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    @After
    public void stopEcho() throws Exception {
        // Gives the server up to 1000 ms to close its connections.
        echo.stop(1000);
    }

    /** Polls the queue until a message of the given id (and state, for id 0) arrives. */
    private static void await(WebWrapSocketAdapter socket, List<WebWrapSocketAdapter.Msg> seen, int id, int state)
            throws InterruptedException {
        // 200 rounds of 50 ms allow about 10 seconds. Every drained message, including those
        // before the match, goes into seen so that callers can check the whole order.
        for (int i = 0; i < 200; i++) {
            while (socket.existMsg()) {
                WebWrapSocketAdapter.Msg msg = socket.getMsg();
                seen.add(msg);
                // For id 0 the state must also match, so waiting for OPEN passes over a queued
                // CONNECTING; for any other id, the first message with that id ends the wait.
                if (msg.id == id && (id != 0 || msg.state == state)) return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message " + id + "/" + state);
    }

    /** Connects, sends three bytes, waits for their echo and closes; returns the queue's messages. */
    private List<WebWrapSocketAdapter.Msg> exchange(String proxyServer, int proxyPort) throws Exception {
        WebWrapSocketAdapter socket = new WebWrapSocketAdapter();
        // A null return means create accepted the URL; a non-null return is an error message, as
        // the last test shows.
        assertNull(socket.create("ws://127.0.0.1:" + echo.getPort() + "/", proxyServer, proxyPort, null, null));
        List<WebWrapSocketAdapter.Msg> seen = new ArrayList<>();
        socket.connectAsync();
        await(socket, seen, 0, WebSocketState.OPEN.ordinal());
        // The library reports OPEN just before it starts its writing thread, and drops a frame
        // sent in between.
        Thread.sleep(300);
        socket.send(new byte[] {1, 2, 3});
        await(socket, seen, 1, 0);
        socket.close();
        // Once CLOSED has arrived the queue holds nothing more, which the null from getMsg
        // confirms.
        await(socket, seen, 0, WebSocketState.CLOSED.ordinal());
        assertNull(socket.getMsg());
        return seen;
    }

    @Test
    public void exchangeQueuesStatesAndEchoInOrder() throws Exception {
        List<String> events = new ArrayList<>();
        for (WebWrapSocketAdapter.Msg msg : exchange(null, 0)) {
            // State messages are named from their ordinal, and data messages are shown as their id
            // and bytes.
            events.add(msg.id == 0 ? WebSocketState.values()[msg.state].name() : msg.id + ":" + Arrays.toString(msg.buffer));
        }
        assertEquals(List.of("CONNECTING", "OPEN", "1:[1, 2, 3]", "CLOSING", "CLOSED"), events);
    }

    @Test
    public void exchangeGoesThroughTheProxy() throws Exception {
        List<String> requests = new ArrayList<>();
        // The proxy listens on loopback with a backlog of 1 and serves a single client.
        try (ServerSocket proxy = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread relay = new Thread(() -> {
                try (Socket client = proxy.accept()) {
                    InputStream in = client.getInputStream();
                    StringBuilder head = new StringBuilder();
                    while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
                    String line = head.substring(0, head.indexOf("\r\n"));
                    synchronized (requests) { requests.add(line); }
                    String[] target = line.split(" ")[1].split(":");
                    try (Socket server = new Socket(target[0], Integer.parseInt(target[1]))) {
                        OutputStream out = client.getOutputStream();
                        // After the 200 reply the proxy only relays bytes, with one thread per
                        // direction, until each side ends its stream.
                        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        Thread back = new Thread(() -> pipe(server, client));
                        back.start();
                        pipe(client, server);
                        back.join(5000);
                    }
                } catch (Exception ignored) {
                }
            });
            relay.start();
            List<WebWrapSocketAdapter.Msg> seen = exchange("http://127.0.0.1", proxy.getLocalPort());
            // Index 2 follows CONNECTING and OPEN, the order that the first test asserts.
            assertArrayEquals(new byte[] {1, 2, 3}, seen.get(2).buffer);
            relay.join(5000);
        }
        // Exactly one CONNECT request naming the echo server shows that the connection really went
        // through the proxy.
        assertEquals(List.of("CONNECT 127.0.0.1:" + echo.getPort() + " HTTP/1.1"), requests);
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            // Shutting down output passes the end of stream to the other side, so its reading pipe
            // can finish too.
            to.shutdownOutput();
        } catch (Exception ignored) {
        }
    }

    @Test
    public void refusedConnectionQueuesTheError() throws Exception {
        int port;
        // Binding and then closing a server socket yields a port that most likely has no listener,
        // so the connect is refused.
        try (ServerSocket unused = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = unused.getLocalPort();
        }
        WebWrapSocketAdapter socket = new WebWrapSocketAdapter();
        assertNull(socket.create("ws://127.0.0.1:" + port + "/", null, 0, null, null));
        socket.connectAsync();
        List<WebWrapSocketAdapter.Msg> seen = new ArrayList<>();
        // Waits for id 2, an error, so the last message seen is that error.
        await(socket, seen, 2, 0);
        WebWrapSocketAdapter.Msg error = seen.get(seen.size() - 1);
        assertEquals(WebSocketError.SOCKET_CONNECT_ERROR.ordinal(), error.error);
        assertTrue(error.errorMessage, error.errorMessage.contains("refused"));
    }

    @Test
    public void malformedUrlReturnsItsMessageAndLeavesTheSocketIdle() {
        WebWrapSocketAdapter socket = new WebWrapSocketAdapter();
        // A string that is not a URL makes create return its error message; the later calls then
        // queue nothing, and getMsg returns null on the empty queue.
        assertNotNull(socket.create("not a url", null, 0, null, null));
        socket.connectAsync();
        socket.send(new byte[] {1});
        socket.close();
        assertFalse(socket.existMsg());
        assertNull(socket.getMsg());
    }
}
