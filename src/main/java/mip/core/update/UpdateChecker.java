package mip.core.update;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import mip.core.addon.AddonVersion;

/**
 * Checks a URL whose body is the latest version, and compares it with the current one.
 */
public final class UpdateChecker {

    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(10);

    private final String currentVersion;
    private final String updateUrl;

    /**
     * @param currentVersion Version now running
     * @param updateUrl URL answering the latest version as plain text
     */
    public UpdateChecker(String currentVersion, String updateUrl) {
        this.currentVersion = currentVersion;
        this.updateUrl = updateUrl;
    }

    /**
     * Fetches the latest version asynchronously. A failed fetch completes with a FAILED result.
     * 
     * @return CompletableFuture with the result
     */
    public CompletableFuture<UpdateResult> checkForUpdate() {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(updateUrl)).timeout(HTTP_TIMEOUT).GET().build();
            return HttpClient.newBuilder().connectTimeout(HTTP_TIMEOUT).build()
                    .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> {
                        if (response.statusCode() != 200) {
                            return new UpdateResult(UpdateStatus.FAILED, currentVersion, null);
                        }
                        String latest = response.body().trim();
                        boolean newer = AddonVersion.parse(latest).compareTo(AddonVersion.parse(currentVersion)) > 0;
                        return new UpdateResult(newer ? UpdateStatus.UPDATE_AVAILABLE : UpdateStatus.UP_TO_DATE,
                                currentVersion, latest);
                    })
                    .exceptionally(e -> new UpdateResult(UpdateStatus.FAILED, currentVersion, null));
        } catch (IllegalArgumentException e) {
            return CompletableFuture.completedFuture(new UpdateResult(UpdateStatus.FAILED, currentVersion, null));
        }
    }

    /**
     * Outcome of an update check.
     */
    public enum UpdateStatus {
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        FAILED
    }

    /**
     * Result of an update check.
     */
    public static final class UpdateResult {
        private final UpdateStatus status;
        private final String currentVersion;
        private final String latestVersion;

        private UpdateResult(UpdateStatus status, String currentVersion, String latestVersion) {
            this.status = status;
            this.currentVersion = currentVersion;
            this.latestVersion = latestVersion;
        }

        public UpdateStatus getStatus() {
            return status;
        }

        public boolean isUpdateAvailable() {
            return status == UpdateStatus.UPDATE_AVAILABLE;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }

        public String getLatestVersion() {
            return latestVersion;
        }
    }
}
