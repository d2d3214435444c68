/*
 * Stand-in for the EPO download server (app-server.example in WatchOP_EOC05.EPO_DOWNLOAD_LINK),
 * which can't be had here: an HTTPS server on 127.0.0.1:443 that serves the files of a folder by
 * their path, each with its file time as Last-Modified, for GET and HEAD. Its certificate for
 * app-server.example is app-server.p12 beside this file; the JVM is pointed at this machine and
 * at that certificate with -Djdk.net.hosts.file=stubs/epo/hosts
 * -Djavax.net.ssl.trustStore=stubs/epo/app-server.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 * Run alone: java stubs/epo/EpoServer.java FOLDER
 */
package epo;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EpoServer {
    public final static String KEYSTORE = System.getProperty("javax.net.ssl.trustStore", "stubs/epo/app-server.p12");
    public final static String PASSWORD = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");

    public static HttpsServer start(File folder) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
            boolean is_head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, is_head ? -1 : file.length());
            if (!is_head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        System.out.println("Serving " + args[0] + " at https://app-server.example/");
    }
}
