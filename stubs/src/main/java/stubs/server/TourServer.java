/*
 * Stand-in for the Bike-o-Meter tour server (a server that cannot be had): answers the TourManager
 * protocol on the loopback address from a folder of tours, <root>/<category1>/<category2>/<tour>/
 * with tour.xml and the media files it names. Every request goes to /TourManager with its
 * parameters as request headers; strings in bodies as by DataOutputStream.writeUTF.
 * - action getAllCategory1: header Count, body the category1 folder names.
 * - action getAllCategory2 (category1): the same for the category2 folders.
 * - action getTourListing (category1, category2): Count; per tour folder: id (the folder name),
 *   title (the tour's <name>), long size (of its getTour body).
 * - action getTourSummary (tourId, category1, category2): headers distanceUnit / altitudeUnit (the
 *   unit attributes of the tour's distance and netaltitude, else km / m); body name, start, end, float distance,
 *   time, int netaltitude, difficulty, text, createdby of the tour (missing: "" or 0).
 * - action getTour (tourId, category1, category2): Content-Type "multipart/mixed; boundary=tourpart;";
 *   per file (tour.xml, then each photo/audio named, <text>.<type>): a line "tourpart", then
 *   "Content-Length: n", "Content-ID: <file@tourserver>", the n bytes, CRLF; last line "tourpart--"
 *   (lines end in CRLF).
 * - Anything else, or a missing folder or file: 404; a tour.xml that does not parse: 500.
 * Settings: folder and port as arguments or the system properties tour.root / tour.port (default 8690).
 * Plain sockets and the JDK's StAX parser (java./javax. types only), so that it also runs inside
 * MicroEmulator's MIDlet class loader (a test's).
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class TourServer implements Runnable {

    public static final int DEFAULT_PORT = 8690;
    static final String BOUNDARY = "tourpart";

    private final File root;
    private final ServerSocket socket;

    /** Serves the tours under root on 127.0.0.1:port until stop(). */
    public TourServer(File root, int port) throws IOException {
        this.root = root;
        socket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "tour server");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        String folder = args.length > 0 ? args[0] : System.getProperty("tour.root", "tours");
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("tour.port", "" + DEFAULT_PORT));
        new TourServer(new File(folder), port);
        System.out.println("Tours of " + new File(folder).getAbsolutePath() + " on http://127.0.0.1:" + port + "/TourManager");
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void stop() throws IOException {
        socket.close();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                try {
                    handle(client);
                } catch (IOException e) {
                    System.out.println("tour server: " + e);
                } finally {
                    client.close();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = String.valueOf(in.readLine()).split(" ");
        Map<String, String> sent = new HashMap<String, String>();
        for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                sent.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
        }
        String action = sent.get("action");
        String category1 = sent.get("category1");
        String category2 = sent.get("category2");
        String tourId = sent.get("tourid");
        Map<String, String> answer = new LinkedHashMap<String, String>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        int code = 200;
        try {
            if (request.length < 2 || !request[1].equals("/TourManager")) {
                code = 404;
            } else if ("getAllCategory1".equals(action)) {
                list(answer, body, root);
            } else if ("getAllCategory2".equals(action) && category1 != null) {
                list(answer, body, folder(category1));
            } else if ("getTourListing".equals(action) && category1 != null && category2 != null) {
                File[] tours = folders(new File(folder(category1), category2));
                answer.put("Count", "" + tours.length);
                for (File tour : tours) {
                    body.writeUTF(tour.getName());
                    body.writeUTF(text(xml(tour), "name"));
                    body.writeLong(multipart(tour).length);
                }
            } else if ("getTourSummary".equals(action) && tourId != null && category1 != null && category2 != null) {
                Map<String, String> tour = xml(new File(new File(folder(category1), category2), tourId));
                answer.put("distanceUnit", text(tour, "distance@unit").length() == 0 ? "km" : text(tour, "distance@unit"));
                answer.put("altitudeUnit", text(tour, "netaltitude@unit").length() == 0 ? "m" : text(tour, "netaltitude@unit"));
                body.writeUTF(text(tour, "name"));
                body.writeUTF(text(tour, "start"));
                body.writeUTF(text(tour, "end"));
                body.writeFloat(text(tour, "distance").length() == 0 ? 0 : Float.parseFloat(text(tour, "distance")));
                body.writeUTF(text(tour, "time"));
                body.writeInt(text(tour, "netaltitude").length() == 0 ? 0 : Integer.parseInt(text(tour, "netaltitude")));
                body.writeUTF(text(tour, "difficulty"));
                body.writeUTF(text(tour, "text"));
                body.writeUTF(text(tour, "createdby"));
            } else if ("getTour".equals(action) && tourId != null && category1 != null && category2 != null) {
                body.write(multipart(new File(new File(folder(category1), category2), tourId)));
                answer.put("Content-Type", "multipart/mixed; boundary=" + BOUNDARY + ";");
            } else {
                code = 404;
            }
        } catch (IOException e) {
            code = 404;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
        }
        System.out.println(action + " " + category1 + "/" + category2 + "/" + tourId + " -> " + code);
        byte[] content = code == 200 ? bytes.toByteArray() : new byte[0];
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n");
        for (Map.Entry<String, String> header : answer.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(content.length).append("\r\nConnection: close\r\n\r\n");
        // one write: the phone reads the body while available() says more is there
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        response.write(content);
        OutputStream out = client.getOutputStream();
        out.write(response.toByteArray());
        out.flush();
    }

    private File folder(String name) throws IOException {
        File folder = new File(root, name);
        if (!folder.isDirectory()) {
            throw new IOException("no folder " + folder);
        }
        return folder;
    }

    private static File[] folders(File parent) throws IOException {
        File[] folders = parent.listFiles();
        if (folders == null) {
            throw new IOException("no folder " + parent);
        }
        List<File> inside = new ArrayList<File>();
        for (File folder : folders) {
            if (folder.isDirectory()) {
                inside.add(folder);
            }
        }
        Collections.sort(inside);
        return inside.toArray(new File[inside.size()]);
    }

    private static void list(Map<String, String> answer, DataOutputStream body, File parent) throws IOException {
        File[] folders = folders(parent);
        answer.put("Count", "" + folders.length);
        for (File folder : folders) {
            body.writeUTF(folder.getName());
        }
    }

    /**
     * The tour's own elements (children of <tour>, not of a waypoint) by name, their unit attributes
     * as "<name>@unit"; each photo and audio file it names (anywhere) as "media<n>" (<text>.<type>).
     */
    private static Map<String, String> xml(File tour) throws Exception {
        File file = new File(tour, "tour.xml");
        if (!file.isFile()) {
            throw new IOException("no tour " + file);
        }
        Map<String, String> found = new HashMap<String, String>();
        InputStream in = new FileInputStream(file);
        try {
            XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(in);
            int depth = 0;
            int media = 0;
            String type = null;
            StringBuilder text = new StringBuilder();
            while (xml.hasNext()) {
                int event = xml.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    depth++;
                    text.setLength(0);
                    type = xml.getAttributeValue(null, "type");
                    if (depth == 2 && xml.getAttributeValue(null, "unit") != null) {
                        found.put(xml.getLocalName() + "@unit", xml.getAttributeValue(null, "unit"));
                    }
                } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                    text.append(xml.getText());
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    String name = xml.getLocalName();
                    if (depth == 2) {
                        found.put(name, text.toString().trim());
                    }
                    if ((name.equals("photo") || name.equals("audio")) && text.toString().trim().length() > 0) {
                        found.put("media" + media++, text.toString().trim() + "." + type);
                    }
                    depth--;
                }
            }
            xml.close();
        } finally {
            in.close();
        }
        return found;
    }

    private static String text(Map<String, String> tour, String name) {
        return tour.containsKey(name) ? tour.get(name) : "";
    }

    /** The getTour body: tour.xml, then each photo and audio file the XML names. */
    private static byte[] multipart(File tour) throws Exception {
        Map<String, String> xml = xml(tour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part(out, tour, "tour.xml");
        for (int i = 0; xml.containsKey("media" + i); i++) {
            part(out, tour, xml.get("media" + i));
        }
        out.write((BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    private static void part(ByteArrayOutputStream out, File tour, String name) throws IOException {
        byte[] content = Files.readAllBytes(new File(tour, name).toPath());
        out.write((BOUNDARY + "\r\nContent-Length: " + content.length + "\r\nContent-ID: <" + name + "@tourserver>\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }
}
