// Stand-in for the remote graph service that the client library talks to: one program serving, on this
// machine only, the HTTP handshake (GET /monstor/v1/connect/getConnectInfo), the switching notice
// (GET and POST /svc_switching), the events collector (POST /api/signals/v1/events), and the gRPC
// RennoTiaService on each of its ports, whose traversals run against one TinkerGraph per keyspace.
// Settings come from system properties (or the map given to the constructor):
//   standin.http.port (8080), standin.grpc.ports (8182, comma separated), standin.hosts (host:port list
//   given out by the handshake; by default this program's own gRPC ports on localhost),
//   standin.serializer (GraphSONMessageSerializerV3), standin.switching (MultiDC), standin.flush.every
//   (0: every Nth Traverse response carries rennotia-flush-connection: true), standin.batch.size (64),
//   standin.keystore and standin.keystore.password (TLS for HTTP and gRPC), and standin.<key> for each
//   optional handshake key (timetoflush, ttlbase, ..., timeouts.traversal, timeouts.healthcheck).
package org.graphstore.service.v1.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInGraphService {
    private static final Logger log = LoggerFactory.getLogger(StandInGraphService.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String[] HANDSHAKE_KEYS = {"timetoflush", "ttlbase", "ttlstagger", "blacklistpercentage",
        "transporterrorwindow", "transporterrorthreshold", "generalerrorwindow", "generalerrorflushmultiplier",
        "compression", "recentstatuswindow"};

    private final Map<String, String> settings;
    private final List<Server> grpcServers = new ArrayList<>();
    private final TraversalService traversals;
    private HttpServer http;
    private volatile String switching;

    public StandInGraphService(Map<String, String> settings) {
        this.settings = new HashMap<>(settings);
        this.switching = setting("standin.switching", "MultiDC");
        this.traversals = new TraversalService(Integer.parseInt(setting("standin.batch.size", "64")),
                Integer.parseInt(setting("standin.flush.every", "0")));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        System.getProperties().forEach((k, v) -> settings.put(k.toString(), v.toString()));
        StandInGraphService service = new StandInGraphService(settings).start();
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        service.grpcServers.get(0).awaitTermination();
    }

    public StandInGraphService start() throws Exception {
        KeyManagerFactory keys = keyManagers();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (String port : grpcPorts()) {
            NettyServerBuilder builder = NettyServerBuilder.forAddress(new InetSocketAddress(loopback, Integer.parseInt(port)))
                    .addService(ServerInterceptors.intercept(traversals, traversals.interceptors()));
            if (keys != null) {
                builder.sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(keys)).build());
            }
            grpcServers.add(builder.build().start());
        }
        InetSocketAddress httpAddress = new InetSocketAddress(loopback, Integer.parseInt(setting("standin.http.port", "8080")));
        if (keys != null) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(httpAddress, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http = https;
        } else {
            http = HttpServer.create(httpAddress, 0);
        }
        http.createContext("/monstor/v1/connect/getConnectInfo", exchange -> answer(exchange, connectInfo()));
        http.createContext("/svc_switching", this::switching);
        http.createContext("/api/signals/v1/events", this::events);
        http.start();
        log.info("Stand-in graph service: HTTP{} on {}, gRPC on {}", keys != null ? "S" : "", httpAddress.getPort(), grpcPorts());
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        grpcServers.forEach(Server::shutdownNow);
    }

    private String setting(String name, String defaultValue) {
        return settings.getOrDefault(name, defaultValue);
    }

    private List<String> grpcPorts() {
        return List.of(setting("standin.grpc.ports", "8182").split("\\s*,\\s*"));
    }

    private KeyManagerFactory keyManagers() throws Exception {
        String file = settings.get("standin.keystore");
        if (file == null) return null;
        char[] password = setting("standin.keystore.password", "").toCharArray();
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            store.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, password);
        return factory;
    }

    private String connectInfo() {
        ObjectNode root = JSON.createObjectNode();
        String hosts = settings.get("standin.hosts");
        List<String> entries = hosts != null ? List.of(hosts.split("\\s*,\\s*"))
                : grpcPorts().stream().map(port -> "localhost:" + port).collect(Collectors.toList());
        for (String entry : entries) {
            int colon = entry.lastIndexOf(':');
            root.withArray("hosts").addObject().put("host", entry.substring(0, colon))
                    .put("port", Integer.parseInt(entry.substring(colon + 1)));
        }
        root.put("preferredmessageserializer", setting("standin.serializer", "GraphSONMessageSerializerV3"));
        for (String key : HANDSHAKE_KEYS) {
            String value = settings.get("standin." + key);
            if (value != null) {
                if (value.matches("-?[0-9.]+")) root.put(key, new BigDecimal(value));
                else root.put(key, value);
            }
        }
        for (String key : new String[] {"traversal", "healthcheck"}) {
            if (settings.containsKey("standin.timeouts." + key)) {
                root.with("timeouts").put(key, Long.parseLong(settings.get("standin.timeouts." + key)));
            }
        }
        return root.toString();
    }

    private void switching(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if ("POST".equals(exchange.getRequestMethod()) && query != null && query.startsWith("status=")) {
            switching = query.substring("status=".length());
            log.info("Switching status set to {}", switching);
        }
        ObjectNode body = JSON.createObjectNode();
        body.putObject("SwitchingNotification").put("status", switching);
        answer(exchange, body.toString());
    }

    private void events(HttpExchange exchange) throws IOException {
        Map<?, ?> batch = JSON.readValue(exchange.getRequestBody(), Map.class);
        for (Object event : (List<?>) batch.get("events")) {
            Map<?, ?> e = (Map<?, ?>) event;
            log.info("UMP event {} from {} {}: {}", e.get("name"), batch.get("appName"), batch.get("dimensions"), e.get("values"));
        }
        answer(exchange, "{}");
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
