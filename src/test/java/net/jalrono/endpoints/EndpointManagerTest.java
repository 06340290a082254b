/*
 * Checks how the endpoint manager chooses the endpoint it sends requests to. It falls back to a
 * URI list read from a properties file once the private endpoints are gone, it drops an endpoint
 * whose address cannot make a request, and it marks an endpoint available only when its check
 * reply is read whole. Each test takes the shared manager from App and edits its private list. It
 * then starts home or runs checks, and reads the rating or the statuses. The tests rely on list
 * order: getPrivateEndpoints keeps added entries after the existing ones.
 */
package net.jalrono.endpoints;


import com.sun.net.httpserver.HttpServer;

import net.jalrono.App;
import net.jalrono.AppTestBase;
import net.jalrono.endpoints.models.PrivateEndpoint;

import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EndpointManagerTest extends AppTestBase {

    /**
     * Passes a condition that holds at once, so the test only needs the startup requests to go
     * out, not any screen content.
     */
    private void start() {
        startHome(() -> true);
    }

    @Test
    public void withEveryEndpointFailingTheRemoteConfigListIsUsed() throws Exception {
        String listed = server.endpointUri().replace("127.0.0.1", "localhost");
        File config = File.createTempFile("remote-config", ".properties");
        Files.write(config.toPath(), ("u=[\"" + listed + "\"]\n").getBytes(StandardCharsets.UTF_8));
        // Points the config reader at the temporary file; the finally block clears the property so
        // later tests do not read it.
        System.setProperty("firebase.remoteconfig.file", config.getPath());
        try {
            EndpointManager endpoints = App.getEndpointManager();
            endpoints.removePrivateEndpoint(endpoints.getPrivateEndpoints().get(0)); // only the built-in ones are left
            start();
            assertEquals(listed, endpoints.getHighestRatedEndpoint().uri);
        } finally {
            System.clearProperty("firebase.remoteconfig.file");
            config.delete();
        }
    }

    @Test
    public void endpointThatCannotMakeARequestIsDroppedForTheNextBest() {
        EndpointManager endpoints = App.getEndpointManager();
        endpoints.removePrivateEndpoint(endpoints.getPrivateEndpoints().get(0));
        // After the removal, the unparsable address sits at index 0 and the working server at
        // index 1.
        endpoints.addPrivateEndpoint("not an address");
        endpoints.addPrivateEndpoint(server.endpointUri());
        PrivateEndpoint broken = endpoints.getPrivateEndpoints().get(0);
        // Before any request the broken entry is rated highest, so the change seen after start()
        // comes from its failed request.
        assertEquals(broken, endpoints.getHighestRatedEndpoint());
        start();
        assertFalse(broken.isFresh());
        assertEquals(server.endpointUri(), endpoints.getHighestRatedEndpoint().uri);
    }

    @Test
    public void endpointIsAliveOnlyWhenItAnswersTheHashOfTheCheck() throws Exception {
        HttpServer replaying = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Both contexts send this same fixed body; the checks must tell a whole reply from a cut
        // one.
        byte[] oldAnswer = "6b1de0a1a3c3a5e1b27b6b6f5c9a3c1e".getBytes(StandardCharsets.UTF_8);
        replaying.createContext("/", exchange -> {
            // Under /cut the connection closes before the promised body is all sent.
            boolean cut = exchange.getRequestURI().getPath().startsWith("/cut");
            exchange.sendResponseHeaders(200, cut ? 100 : oldAnswer.length);
            exchange.getResponseBody().write(oldAnswer);
            exchange.close();
        });
        replaying.start();
        try {
            EndpointManager endpoints = App.getEndpointManager();
            endpoints.addPrivateEndpoint("http://127.0.0.1:" + replaying.getAddress().getPort() + "/api/call");
            endpoints.addPrivateEndpoint("http://127.0.0.1:" + replaying.getAddress().getPort() + "/cut");
            for (PrivateEndpoint endpoint : endpoints.getPrivateEndpoints()) {
                endpoints.checkEndpoint(endpoint, true);
            }
            // Checks finish asynchronously, so this lets the host run for up to 10 seconds until
            // no endpoint is still loading.
            assertTrue(host.runUntil(() -> endpoints.getPrivateEndpoints().stream()
                    .noneMatch(e -> e.status() == PrivateEndpoint.STATUS_LOADING), 10000));
            // The entry that was listed before the two additions passes; the /api/call and /cut
            // entries both get the fixed body, whole or cut, and both end unavailable.
            assertEquals(PrivateEndpoint.STATUS_AVAILABLE, endpoints.getPrivateEndpoints().get(0).status());
            assertEquals(PrivateEndpoint.STATUS_UNAVAILABLE, endpoints.getPrivateEndpoints().get(1).status());
            assertEquals(PrivateEndpoint.STATUS_UNAVAILABLE, endpoints.getPrivateEndpoints().get(2).status());
        } finally {
            replaying.stop(0);
        }
    }
}
