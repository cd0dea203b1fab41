/*
 * Stand-in for the Max content server (an HTTP server that cannot be had): serves the files of a
 * folder on the loopback address, with the content type from the file's extension.
 * - Downloads (anything that is not a page or a descriptor) carry "Content-Disposition: filename=<name>".
 * - A file "<name>.redirect" holding a URL answers <name> with 302 and that Location.
 * - A file "<name>.status" holding a status code answers <name> with that code (e.g. 401).
 * - The first answer to a client sets the cookie "session=<n>"; every request, with the cookie and
 *   X-Max-* headers it carried, is kept in requests() and printed.
 * Settings: folder and port as arguments or the system properties content.root / content.port
 * (default 8680).
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Plain sockets, so that it also runs inside MicroEmulator's MIDlet class loader (a test's). */
public class ContentServer implements Runnable {

    public static final int DEFAULT_PORT = 8680;

    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        String[] pairs = {"xmadl", "application/vnd.madl.xmadl", "bmadl", "application/vnd.madl.bmadl",
                "jad", "text/vnd.sun.j2me.app-descriptor", "jar", "application/java-archive",
                "dd", "application/vnd.oma.dd+xml", "mask", "application/vnd.mask", "zip", "application/zip",
                "png", "image/png", "gif", "image/gif", "jpg", "image/jpeg", "bmp", "image/bmp",
                "mid", "audio/midi", "wav", "audio/x-wav", "amr", "audio/amr", "mp3", "audio/mpeg",
                "3gp", "video/3gpp", "wml", "text/vnd.wap.wml", "txt", "text/plain"};
        for (int i = 0; i < pairs.length; i += 2) {
            TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    private final File root;
    private final ServerSocket socket;
    private final Thread thread;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private int sessions;

    /** Serves the folder root on 127.0.0.1:port until stop(). */
    public ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        thread = new Thread(this, "content server");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        String folder = args.length > 0 ? args[0] : System.getProperty("content.root", "site");
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("content.port", "" + DEFAULT_PORT));
        new ContentServer(new File(folder), port);
        System.out.println("Serving " + new File(folder).getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Each request as "METHOD /path?query {name=value, ...}" with its headers (names lower case). */
    public List<String> requests() {
        return requests;
    }

    /** Closes the port; it is free again when this returns. */
    public void stop() throws IOException, InterruptedException {
        socket.close();
        thread.join(5000);
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            handle(client);
                        } catch (IOException e) {
                            System.out.println("content server: " + e);
                        }
                    }
                }).start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket client) throws IOException {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            Map<String, String> sent = new TreeMap<String, String>();
            for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    sent.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
            }
            String target = request.length > 1 ? request[1] : "/";
            String line = request[0] + " " + target + " " + sent;
            requests.add(line);
            System.out.println(line);
            int query = target.indexOf('?');
            String path = java.net.URLDecoder.decode(query == -1 ? target : target.substring(0, query), "UTF-8");

            Map<String, String> answer = new TreeMap<String, String>();
            if (sent.get("cookie") == null) {
                synchronized (this) {
                    answer.put("Set-Cookie", "session=" + (++sessions) + "; Path=/");
                }
            }
            File file = new File(root, path).getCanonicalFile();
            File redirect = new File(file.getPath() + ".redirect");
            File status = new File(file.getPath() + ".status");
            if (!file.getPath().startsWith(root.getPath())) {
                send(client, 403, answer, new byte[0]);
            } else if (redirect.isFile()) {
                answer.put("Location", read(redirect));
                send(client, 302, answer, new byte[0]);
            } else if (status.isFile()) {
                send(client, Integer.parseInt(read(status)), answer, new byte[0]);
            } else if (!file.isFile()) {
                send(client, 404, answer, new byte[0]);
            } else {
                String name = file.getName();
                String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                String type = TYPES.containsKey(extension) ? TYPES.get(extension) : "application/octet-stream";
                answer.put("Content-Type", type);
                if (!type.startsWith("application/vnd.madl") && !type.equals("text/vnd.sun.j2me.app-descriptor")
                        && !type.equals("application/vnd.oma.dd+xml") && !type.startsWith("text/vnd.wap")) {
                    answer.put("Content-Disposition", "filename=" + name);
                }
                // Every method, HEAD included, gets the file's bytes as the body. An HTTP server
                // sends no body in its answer to HEAD.
                send(client, 200, answer, Files.readAllBytes(file.toPath()));
            }
        } finally {
            client.close();
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static void send(Socket client, int code, Map<String, String> headers, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Status " + code) + "\r\n");
        headers.put("Content-Length", "" + body.length);
        headers.put("Connection", "close");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        OutputStream out = client.getOutputStream();
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
