package com.lanrivel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a radio station's stream server (a SHOUTcast-style server), which can't be had
 * here: its plain status page and its stream. Plain JDK Java; binds 127.0.0.1 only.
 * <ul>
 * <li>{@code /7.html}: {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG</body></html>}
 * from its own state: current = open stream connections, unique = their distinct addresses,
 * peak so far, max and bitrate from its arguments, the song from a file (re-read each time) or
 * the argument itself.</li>
 * <li>{@code /<name>.pls}: a playlist whose File1 is its own {@code http://127.0.0.1:<port>/stream}.</li>
 * <li>{@code /stream} and any other path: silent MP3 frames at real-time pace until the client closes.</li>
 * </ul>
 * Start: {@code java stubs/com/lanrivel/StreamServer.java <port> [maxListeners] [bitrate] [songFileOrTitle]}
 */
public class StreamServer {

    private static final int[] KBPS = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final int maxListeners;
    private final int bitrate;
    private final String songFileOrTitle;
    private final Set<Socket> listeners = new HashSet<>();
    private int peak;
    private ServerSocket server;

    public StreamServer(int maxListeners, int bitrate, String songFileOrTitle) {
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songFileOrTitle = songFileOrTitle;
    }

    public static void main(String[] args) throws IOException {
        StreamServer s = new StreamServer(args.length > 1 ? Integer.parseInt(args[1]) : 32,
                args.length > 2 ? Integer.parseInt(args[2]) : 128,
                args.length > 3 ? args[3] : "Stand-in Artist - Silence");
        System.out.println("StreamServer on http://127.0.0.1:" + s.start(Integer.parseInt(args[0])) + "/");
    }

    /** Listens on 127.0.0.1:port (0 = any free port); returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                // Connections are accepted without limit; maxListeners is only reported in the
                // status line, whereas a SHOUTcast server refuses listeners once it is full.
                while (true) {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }).start();
        return server.getLocalPort();
    }

    /** Stops listening and closes the open streams. */
    public synchronized void stop() throws IOException {
        server.close();
        for (Socket s : listeners) {
            s.close();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String request = in.readLine();
            // Request headers are read and discarded, so an Icy-MetaData request is ignored and no
            // in-stream title metadata is ever sent, unlike SHOUTcast, which interleaves metadata
            // when the client asks for it.
            for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                // skip the headers
            }
            String[] parts = request != null ? request.split(" ") : new String[0];
            String path = parts.length > 1 ? parts[1].replaceFirst("[?#].*", "") : "/";
            OutputStream out = s.getOutputStream();
            if (path.equals("/7.html")) {
                answer(out, "text/html", "<html><body>" + status() + "</body></html>");
            } else if (path.endsWith(".pls")) {
                answer(out, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:"
                        + server.getLocalPort() + "/stream\nTitle1=Stand-in stream\nLength1=-1\nVersion=2\n");
            } else {
                stream(s, out);
            }
        } catch (IOException | InterruptedException e) {
            // client gone or server stopped
        }
    }

    private synchronized String status() throws IOException {
        Set<InetAddress> unique = new HashSet<>();
        for (Socket s : listeners) {
            unique.add(s.getInetAddress());
        }
        File file = new File(songFileOrTitle);
        String song = file.isFile() ? Files.readString(file.toPath()).trim() : songFileOrTitle;
        song = song.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The second field is always 1 here, whereas a SHOUTcast server reports 0 while no source
        // is connected.
        return listeners.size() + ",1," + peak + "," + maxListeners + "," + unique.size() + "," + bitrate + "," + song;
    }

    private static void answer(OutputStream out, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private void stream(Socket s, OutputStream out) throws IOException, InterruptedException {
        synchronized (this) {
            listeners.add(s);
            peak = Math.max(peak, listeners.size());
        }
        try {
            // MPEG-1 Layer III, 44.1 kHz mono, no CRC; all-zero side info and data decode as silence.
            int index = 9;  // 128 kbps unless the bitrate argument is in the table
            for (int i = 0; i < KBPS.length; i++) {
                if (KBPS[i] == bitrate) {
                    index = i + 1;
                }
            }
            byte[] frame = new byte[144000 * KBPS[index - 1] / 44100];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) (index << 4);
            frame[3] = (byte) 0xC4;
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            while (true) {
                out.write(frame);
                out.flush();
                Thread.sleep(26);  // one frame is 1152 samples, 26.1 ms
            }
        } finally {
            synchronized (this) {
                listeners.remove(s);
            }
        }
    }
}
