/*
 * Stand-in for a network receipt printer, for tests. It listens on 127.0.0.1 on a free port and
 * on port 4000, the second port that the library connects to, keeps what each connection
 * receives, and answers with the replies the test queues.
 */
package printers;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;

public class NetPrinter implements Closeable {
    public final Port main;
    public final Port port4000;

    public NetPrinter() throws IOException {
        main = new Port(0);
        port4000 = new Port(4000);
    }

    @Override
    public void close() throws IOException {
        main.close();
        port4000.close();
    }

    /** One listening port and the connection that the library makes to it. */
    public static class Port implements Closeable {
        private final ServerSocket server = new ServerSocket();
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        private Socket client;

        Port(int port) throws IOException {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            Thread thread = new Thread(this::serve, "printer port " + port);
            thread.setDaemon(true);
            thread.start();
        }

        public int number() {
            return server.getLocalPort();
        }

        private void serve() {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                synchronized (this) {
                    client = socket;
                    sendReplies();
                }
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (this) {
                        received.write(buffer, 0, n);
                        notifyAll();
                    }
                }
            } catch (IOException closed) {
                // The library or the test closed the connection.
            }
        }

        /** Queues a reply, sent as soon as the library is connected. */
        public synchronized void reply(byte[] data) throws IOException {
            replies.add(data);
            sendReplies();
        }

        private void sendReplies() throws IOException {
            if (client == null) {
                return;
            }
            OutputStream out = client.getOutputStream();
            for (byte[] reply; (reply = replies.poll()) != null; ) {
                out.write(reply);
            }
            out.flush();
        }

        /** Waits up to five seconds for count bytes, and returns what has come. */
        public synchronized byte[] received(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (received.size() < count && System.currentTimeMillis() < end) {
                wait(100);
            }
            return received.toByteArray();
        }

        @Override
        public synchronized void close() throws IOException {
            server.close();
            if (client != null) {
                client.close();
            }
        }
    }
}
