package org.rennotia.client.gremlin.driver.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.g;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.graphstore.service.v1.standin.StandInGraphService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TlsAndGraphBinaryTest {

    /** With enableSSL() the handshake and the channels use TLS; the handshake prefers GraphBinary. */
    @Test
    void tlsClientTraversesInGraphBinaryWhenTheHandshakePrefersIt(@TempDir Path dir) throws Exception {
        // JUnit creates the TempDir before the test and deletes it afterwards.
        String keystore = dir.resolve("standin.p12").toString();
        // keytool comes from the running JDK. The SAN of dns:localhost lets hostname checks pass
        // for the host name localhost that the client uses.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keystore, "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // waitFor returns keytool's exit code, and 0 means the keystore was written.
        assertEquals(0, keytool.waitFor());
        // These system properties stay set after the test, for the rest of the JVM.
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        int port = TestSupport.freePort();
        StandInGraphService service = TestSupport.startService(port, "standin.keystore=" + keystore,
                "standin.keystore.password=changeit", "standin.serializer=GraphBinaryMessageSerializerV1");
        try {
            TestSupport.Config config = new TestSupport.Config("localhost", port, null);
            config.enableSSL();
            TestSupport.init(config);
            GraphTraversalSource g = g("secure", 5000);
            g.addV("person").property("name", "ann").iterate();
            g.addV("person").property("name", "bob").iterate();
            // Sorting by name makes the list order fixed whatever order the vertices come back in.
            assertEquals(List.of("ann", "bob"), g.V().order().by("name").values("name").toList());
            assertEquals(RennoTiaClientConfigBean.Serializer.GraphBinaryMessageSerializerV1,
                    RennoTiaClientConfigBean.getInstance().getMessageSerializer());
            assertEquals(1, RennoTiaServiceFactory.getServiceInstance().getConnectionCount());
        } finally {
            service.stop();
        }
    }
}
