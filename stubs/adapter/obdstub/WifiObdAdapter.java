// Stand-in for a Wi-Fi OBD adapter, a device that can't be had here (see README). It listens on
// 127.0.0.1 only, prints every line it receives, answers at@1 with its identification and any
// other line with OK and the > prompt.
package obdstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifiObdAdapter extends Thread {
    /** Holds the adapter id that the gmrclib stand-in (stubs/gmrclib) gives. */
    public static final String IDENTIFICATION = "OBDSTUB v1.0";

    private final ServerSocket server;
    private final String identification;
    /** Every line received so far, without its "\r". */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

    public WifiObdAdapter(int port, String identification) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.identification = identification;
        setDaemon(true);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket client = server.accept();
                clients.add(client);
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket client) {
        try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                String received = line.toString().trim();
                line.setLength(0);
                System.out.println("adapter received: " + received);
                lines.add(received);
                // Every line other than at@1 gets OK, including data requests, which a real OBD
                // adapter answers with data bytes or an error instead.
                String reply = received.equalsIgnoreCase("at@1") ? identification : "OK";
                out.write((reply + "\r\r>").getBytes());
                out.flush();
            }
        } catch (IOException e) {
            // link dropped
        }
    }

    /** Stops listening and drops every link. */
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients) client.close();
        }
    }

    /** Usage: WifiObdAdapter [port] (default 35000). */
    public static void main(String[] args) throws Exception {
        WifiObdAdapter adapter = new WifiObdAdapter(args.length > 0 ? Integer.parseInt(args[0]) : 35000, IDENTIFICATION);
        System.out.println("Wi-Fi OBD adapter stand-in on 127.0.0.1:" + adapter.getPort());
        adapter.run();
    }
}
