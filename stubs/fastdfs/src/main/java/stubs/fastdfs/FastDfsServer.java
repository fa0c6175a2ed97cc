/*
 * A stand-in for a FastDFS tracker+storage server, for tests. No package registry serves FastDFS,
 * so this small server speaks its wire protocol (10-byte header: 8-byte big-endian body length,
 * command, status) for the commands the project's client sends, and keeps the files on disk:
 * tracker 101 (query store), 104 (query store with group), 102 (query fetch), 103 (query update);
 * storage 11 (upload), 12 (delete), 13 (set metadata), 14 (download), 15 (get metadata),
 * 22 (query file info). One group, "group1", with one storage server on the loopback address.
 *
 * In a test: FastDfsServer server = FastDfsServer.start(dir); ... server.getTrackerPort() ...
 * Standalone: java stubs.fastdfs.FastDfsServer DIR [TRACKER_PORT [STORAGE_PORT]]
 */
package stubs.fastdfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

public class FastDfsServer implements Closeable {
    private static final String GROUP = "group1";
    private static final String IP = "127.0.0.1";
    private static final byte RESP = 100;
    private static final byte ENOENT = 2;
    private static final byte EINVAL = 22;

    private final File dir;
    private final ServerSocket tracker;
    private final ServerSocket storage;

    private FastDfsServer(File dir, int trackerPort, int storagePort) throws IOException {
        this.dir = dir.getCanonicalFile();
        InetAddress loopback = InetAddress.getByName(IP);
        tracker = new ServerSocket(trackerPort, 50, loopback);
        storage = new ServerSocket(storagePort, 50, loopback);
        accept(tracker, true);
        accept(storage, false);
    }

    /** Starts tracker and storage on free loopback ports, keeping files below dir. */
    public static FastDfsServer start(File dir) throws IOException {
        return new FastDfsServer(dir, 0, 0);
    }

    public static void main(String[] args) throws Exception {
        int trackerPort = args.length > 1 ? Integer.parseInt(args[1]) : 22122;
        int storagePort = args.length > 2 ? Integer.parseInt(args[2]) : 23000;
        FastDfsServer server = new FastDfsServer(new File(args[0]), trackerPort, storagePort);
        System.out.println("fastdfs stand-in: tracker " + server.getTrackerPort() + ", storage " + server.getStoragePort());
        Thread.currentThread().join();
    }

    public int getTrackerPort() {
        return tracker.getLocalPort();
    }

    public int getStoragePort() {
        return storage.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        tracker.close();
        storage.close();
    }

    private void accept(ServerSocket server, boolean isTracker) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket, isTracker));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException ex) {
                    // closed
                }
            }
        }, "fastdfs-" + (isTracker ? "tracker" : "storage"));
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers requests on one connection until the client closes it. */
    private void serve(Socket socket, boolean isTracker) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                long length;
                try {
                    length = in.readLong();
                } catch (IOException ex) {
                    return;
                }
                int cmd = in.readUnsignedByte();
                in.readUnsignedByte();
                if (isTracker) {
                    tracker(cmd, length, in, out);
                } else {
                    storage(cmd, length, in, out);
                }
                out.flush();
            }
        } catch (IOException ex) {
            // connection dropped
        }
    }

    private static void reply(DataOutputStream out, byte status, byte[] body) throws IOException {
        out.writeLong(body.length);
        out.writeByte(RESP);
        out.writeByte(status);
        out.write(body);
    }

    private static byte[] field(String s, int length) {
        byte[] bs = new byte[length];
        byte[] src = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(src, 0, bs, 0, Math.min(src.length, length));
        return bs;
    }

    private static String readField(DataInputStream in, int length) throws IOException {
        byte[] bs = new byte[length];
        in.readFully(bs);
        int n = 0;
        while (n < length && bs[n] != 0) {
            n++;
        }
        return new String(bs, 0, n, StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(DataInputStream in, long length) throws IOException {
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("bad length " + length);
        }
        byte[] bs = new byte[(int) length];
        in.readFully(bs);
        return bs;
    }

    /** group16 + ip15 + port8, the storage address every query gets. */
    private byte[] storeAddress(boolean withIndex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(field(GROUP, 16));
        out.write(field(IP, 15));
        out.writeLong(getStoragePort());
        if (withIndex) {
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    private void tracker(int cmd, long length, DataInputStream in, DataOutputStream out) throws IOException {
        byte[] body = readBytes(in, length);
        String group = body.length >= 16 ? new String(body, 0, 16, StandardCharsets.UTF_8).replace("\0", "") : GROUP;
        if (cmd != 101 && cmd != 102 && cmd != 103 && cmd != 104) {
            reply(out, EINVAL, new byte[0]);
        } else if (!GROUP.equals(group)) {
            reply(out, ENOENT, new byte[0]);
        } else {
            reply(out, (byte) 0, storeAddress(cmd == 101 || cmd == 104));
        }
    }

    /** The stored file of a remote name, null if the name leaves the data folder. */
    private File file(String group, String name) throws IOException {
        File file = new File(dir, name).getCanonicalFile();
        if (!GROUP.equals(group) || !file.toPath().startsWith(dir.toPath())) {
            return null;
        }
        return file;
    }

    private static File metaFile(File file) {
        return new File(file.getPath() + "-m");
    }

    private void storage(int cmd, long length, DataInputStream in, DataOutputStream out) throws IOException {
        switch (cmd) {
            case 11: {
                in.readUnsignedByte();
                long size = in.readLong();
                String ext = readField(in, 6);
                if (size != length - 15) {
                    throw new IOException("bad upload length");
                }
                String id = UUID.randomUUID().toString().replace("-", "");
                String name = "M00/" + id.substring(0, 2) + "/" + id.substring(2, 4) + "/" + id + (ext.isEmpty() ? "" : "." + ext);
                File file = new File(dir, name);
                file.getParentFile().mkdirs();
                try (OutputStream fileOut = new BufferedOutputStream(Files.newOutputStream(file.toPath()))) {
                    byte[] buf = new byte[8192];
                    long left = size;
                    while (left > 0) {
                        int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) {
                            throw new IOException("short upload");
                        }
                        fileOut.write(buf, 0, n);
                        left -= n;
                    }
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(field(GROUP, 16));
                body.write(name.getBytes(StandardCharsets.UTF_8));
                reply(out, (byte) 0, body.toByteArray());
                break;
            }
            case 13: {
                long nameLength = in.readLong();
                long metaLength = in.readLong();
                boolean overwrite = in.readUnsignedByte() == 'O';
                String group = readField(in, 16);
                String name = new String(readBytes(in, nameLength), StandardCharsets.UTF_8);
                byte[] meta = readBytes(in, metaLength);
                File file = file(group, name);
                if (file == null || !file.isFile()) {
                    reply(out, ENOENT, new byte[0]);
                    break;
                }
                Map<String, String> values = overwrite ? new LinkedHashMap<>() : parseMeta(metaFile(file));
                values.putAll(parseMeta(meta));
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    if (builder.length() > 0) {
                        builder.append('\u0001');
                    }
                    builder.append(entry.getKey()).append('\u0002').append(entry.getValue());
                }
                Files.write(metaFile(file).toPath(), builder.toString().getBytes(StandardCharsets.UTF_8));
                reply(out, (byte) 0, new byte[0]);
                break;
            }
            case 12:
            case 14:
            case 15:
            case 22: {
                long offset = 0;
                long count = 0;
                if (cmd == 14) {
                    offset = in.readLong();
                    count = in.readLong();
                    length -= 16;
                }
                String group = readField(in, 16);
                String name = new String(readBytes(in, length - 16), StandardCharsets.UTF_8);
                File file = file(group, name);
                if (file == null || !file.isFile()) {
                    reply(out, ENOENT, new byte[0]);
                } else if (cmd == 12) {
                    metaFile(file).delete();
                    reply(out, file.delete() ? 0 : EINVAL, new byte[0]);
                } else if (cmd == 14) {
                    byte[] content = Files.readAllBytes(file.toPath());
                    int from = (int) Math.min(offset, content.length);
                    int to = count > 0 ? (int) Math.min(content.length, from + count) : content.length;
                    byte[] part = new byte[to - from];
                    System.arraycopy(content, from, part, 0, part.length);
                    reply(out, (byte) 0, part);
                } else if (cmd == 15) {
                    File meta = metaFile(file);
                    reply(out, (byte) 0, meta.isFile() ? Files.readAllBytes(meta.toPath()) : new byte[0]);
                } else {
                    CRC32 crc = new CRC32();
                    crc.update(Files.readAllBytes(file.toPath()));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream body = new DataOutputStream(bytes);
                    body.writeLong(file.length());
                    body.writeLong(file.lastModified() / 1000);
                    body.writeLong(crc.getValue());
                    body.write(field(IP, 16));
                    reply(out, (byte) 0, bytes.toByteArray());
                }
                break;
            }
            default:
                readBytes(in, length);
                reply(out, EINVAL, new byte[0]);
        }
    }

    private static Map<String, String> parseMeta(File file) throws IOException {
        return parseMeta(file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    /** name 0x02 value pairs joined by 0x01. */
    private static Map<String, String> parseMeta(byte[] bytes) {
        Map<String, String> values = new LinkedHashMap<>();
        if (bytes.length == 0) {
            return values;
        }
        for (String pair : new String(bytes, StandardCharsets.UTF_8).split("\u0001")) {
            int index = pair.indexOf('\u0002');
            if (index > 0) {
                values.put(pair.substring(0, index), pair.substring(index + 1));
            }
        }
        return values;
    }
}
