/*
 * Turns a WebSocket into a polled queue. Listener callbacks, run on the library's threads, append
 * Msg records to a shared list, and the consumer takes them out in arrival order through existMsg
 * and getMsg. create must come first, because it builds the socket and registers the listener.
 * Until it succeeds, connectAsync, send and close return without doing anything.
 */
package com.neovisionaries.ws.client;

import java.util.ArrayList;

public class WebWrapSocketAdapter {

    /**
     * Tagged record set by the listener. id 0 is a state change, with state holding the
     * WebSocketState ordinal. id 1 is a binary frame in buffer. id 2 is an error, with error
     * holding the WebSocketError ordinal and errorMessage its text.
     */
    public class Msg
    {
        public int id;
        public int state;
        public byte[] buffer;

        public int error;
        public String errorMessage;
    }

    WebSocket websocket;
    /**
     * Guarded by its own monitor, which both the listener threads and the polling consumer lock.
     */
    ArrayList<Msg> msgs = new ArrayList<Msg>();

    public WebWrapSocketAdapter() {
    }

    public boolean existMsg() {
        synchronized(msgs) {
            return msgs.size() > 0;
        }
    }

    /**
     * Removes the oldest entry first and returns null when the queue is empty.
     */
    public Msg getMsg() {
        synchronized(msgs) {
            if (msgs.size() == 0)
                return null;
            return msgs.remove(0);
        }
    }

    /**
     * Returns null on success, or the exception's message when building the socket fails.
     */
    public String create(String url, String proxyServer, int proxyPort, String proxyUser, String proxyPwd) {
        try {
            WebSocketFactory factory = new WebSocketFactory();
            // The timeout is in milliseconds, so 100000 is 100 seconds.
            factory.setConnectionTimeout(100000);
            // Proxy settings are applied before createSocket, which chooses a direct or a proxied
            // socket from the settings the factory holds at that moment.
            if( proxyServer != null) {
                ProxySettings ps = factory.getProxySettings();
                ps.setServer(proxyServer);
                ps.setPort(proxyPort);
                if( proxyUser != null)
                    ps.setCredentials(proxyUser, proxyPwd);
            }
            websocket = factory.createSocket(url);

            websocket.addListener(new WebSocketAdapter() {
                @Override
                public void onStateChanged(WebSocket webSocket, WebSocketState newState)  {
                    synchronized(msgs) {
                        Msg msg = new Msg();
                        msg.id = 0;
                        // The consumer must decode this number against the declaration order of
                        // WebSocketState.
                        msg.state = newState.ordinal();
                        msgs.add(msg);
                    }
                }

                @Override
                public void onBinaryMessage(WebSocket webSocket, byte[] binary)  {
                    // A null frame becomes an empty array, so an id 1 message carries a non-null
                    // buffer.
                    if( binary == null)
                        binary = new byte[0];
                    synchronized(msgs) {
                        Msg msg = new Msg();
                        msg.id = 1;
                        msg.buffer = binary;
                        msgs.add(msg);
                    }
                }

                @Override
                public void onError(WebSocket webSocket, WebSocketException cause) {
                    synchronized(msgs) {
                        Msg msg = new Msg();
                        msg.id = 2;
                        msg.error = cause.getError().ordinal();
                        msg.errorMessage = cause.getMessage();
                        msgs.add(msg);
                    }
                }
            });
        } catch(Throwable e) {
            return e.getMessage();
        }
        return null;
    }

    public void connectAsync()
    {
        if( websocket  == null)
            return;
        // Returns at once; the connection's progress reaches the consumer as queued state and
        // error messages.
        websocket.connectAsynchronously();
    }

    public void send(byte[] buffer)
    {
        if( websocket  == null)
            return;
        websocket.sendBinary(buffer);
    }

    public void close()
    {
        if( websocket  == null)
            return;
        // Closing also produces state changes, which are queued like any others.
        websocket.disconnect();
    }
}
