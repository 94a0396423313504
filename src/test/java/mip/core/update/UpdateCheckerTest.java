/*
 * Runs UpdateChecker against a local HTTP server on a free port: a served 1.10.0 is newer than 1.9
 * and equal to 1.10, while a path with no handler or a stopped server each give FAILED, not an
 * exception from get().
 */
package mip.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import mip.core.update.UpdateChecker.UpdateStatus;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {

    @Test
    void comparesTheServedVersionAndReportsFailedFetches() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/latest", exchange -> {
            // The body is padded with a space and a newline, yet the checker reports 1.10.0
            // trimmed; 1.10.0 beats 1.9 only when parts are compared as numbers.
            byte[] body = " 1.10.0\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            UpdateChecker.UpdateResult newer = new UpdateChecker("1.9", base + "/latest").checkForUpdate().get();
            assertEquals(UpdateStatus.UPDATE_AVAILABLE, newer.getStatus());
            assertEquals("1.10.0", newer.getLatestVersion());
            assertEquals(UpdateStatus.UP_TO_DATE,
                    new UpdateChecker("1.10", base + "/latest").checkForUpdate().get().getStatus());
            // No context serves /missing, so the server answers 404.
            assertEquals(UpdateStatus.FAILED,
                    new UpdateChecker("1.0", base + "/missing").checkForUpdate().get().getStatus());
        } finally {
            http.stop(0);
        }
        // After stop(0) nothing listens on the port, so the fetch itself fails.
        assertEquals(UpdateStatus.FAILED, new UpdateChecker("1.0", base + "/latest").checkForUpdate().get().getStatus());
    }
}
