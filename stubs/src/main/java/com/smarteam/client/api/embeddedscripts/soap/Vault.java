// Part of the SmarTeam stand-in (stubs/): files checked in to the vault, checked out and downloaded
// through locations under a download root that the JDK's HTTP server serves on this machine.
package com.smarteam.client.api.embeddedscripts.soap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class Vault {

    private static File root;
    private static HttpServer server;

    /** The download root, served over HTTP from the first call on. */
    static synchronized File root() throws IOException {
        if (root == null) {
            final File dir = Files.createTempDirectory("smarteam-downloads").toFile().getCanonicalFile();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    File file = new File(dir, exchange.getRequestURI().getPath()).getCanonicalFile();
                    boolean found = file.getPath().startsWith(dir.getPath() + File.separator) && file.isFile();
                    byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
                    exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "smarteam-downloads");
                    t.setDaemon(true);
                    return t;
                }
            }));
            http.start();
            server = http;
            root = dir;
        }
        return root;
    }

    /** A new folder under the download root. */
    static Location newLocation() throws IOException {
        File dir = Files.createTempDirectory(root().toPath(), "location").toFile();
        return new Location(dir, "http://127.0.0.1:" + server.getAddress().getPort() + "/" + dir.getName() + "/");
    }

    static String encode(String name) throws IOException {
        return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    /** A download location: its folder and its URL. */
    static final class Location {

        private final File dir;
        private final String url;

        Location(File dir, String url) {
            this.dir = dir;
            this.url = url;
        }

        @ComMember
        public String getFullPath() {
            return dir.getPath();
        }

        @ComMember
        public String getURL() {
            return url;
        }
    }

    /** SmartINetUtils.SmDownloadManager. */
    static final class DownloadManager {

        @ComMember
        public Location createLocation(int flag) throws IOException {
            return newLocation();
        }

        @ComMember
        public String encodeURL(String name) throws IOException {
            return encode(name);
        }
    }

    /** SmartLifecycleDemo.SmLifecycleHelper: checks files in to the vault and out of it. */
    static final class LifecycleHelper {

        private Database db;

        @ComMember
        public void init(Object session) {
            db = ((Session) session).db;
        }

        /** Keeps the file in the vault; the object's FILE_NAME becomes its name and its State 1. */
        @ComMember
        public void checkIn(int classId, int objectId, Object file, String comment) throws IOException {
            SmObject o = db.stored(classId, objectId);
            File path = new File(String.valueOf(file));
            if (!path.isFile()) {
                throw new IOException("No file " + path);
            }
            db.vault.put(Integer.valueOf(objectId), Files.readAllBytes(path.toPath()));
            o.values.put(o.cls.attribute("FILE_NAME"), path.getName());
            o.values.put(o.cls.attribute("State"), "1");
        }

        /** The object's State becomes 2; its file goes to a new download location, whose URL it gives. */
        @ComMember
        public String checkOut(int classId, int objectId, Object object, String revision, String comment)
            throws IOException {
            SmObject o = db.stored(classId, objectId);
            Location location = newLocation();
            String fileName = o.attribute("FILE_NAME");
            o.copyFileFromVault(fileName, location.getFullPath());
            o.values.put(o.cls.attribute("State"), "2");
            return location.getURL() + encode(fileName);
        }
    }
}
