package mip.core.addon;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import mip.core.logging.MIPLogger;

/**
 * Repository client for addon management via GitHub releases.
 * Uses release tags matching Minecraft version for downloads.
 * 
 * TLS/SSL certificates are verified using the system default SSL context.
 * This ensures secure HTTPS connections to GitHub API.
 */
public final class GitHubAddonRepository {
	private final String apiBase = System.getProperty("mip.github.api-base", "https://api.github.com");
	private final String downloadBase = System.getProperty("mip.github.download-base", "https://github.com");
	private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(30);
	private static final long CACHE_TTL_MS = 5 * 60 * 1000;

	private final MIPLogger logger;
	private final HttpClient httpClient;
	private final Map<String, CachedRelease> releaseCache;

	public GitHubAddonRepository(MIPLogger logger) {
		this.logger = logger;

		HttpClient client;
		try {
			SSLContext sslContext = SSLContext.getDefault();
			client = HttpClient.newBuilder().connectTimeout(HTTP_TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL)
					.sslContext(sslContext).build();
			logger.debug("GitHub repository client initialized with SSL/TLS certificate verification");
		} catch (Exception e) {
			logger.error("Failed to initialize SSL context, using default", e);
			client = HttpClient.newBuilder().connectTimeout(HTTP_TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL)
					.build();
		}

		this.httpClient = client;
		this.releaseCache = new ConcurrentHashMap<>();
	}

	/**
	 * Gets addon information matching the specified MC version.
	 * Searches for git tags matching the MC version.
	 * If exact match not found, tries wildcard patterns like "1.21.x".
	 * 
	 * @param owner       repository owner
	 * @param repo        repository name
	 * @param addonName   addon name
	 * @param serverVersion MC version (e.g., "1.21.8")
	 * @return ReleaseInfo if found
	 */
	public ReleaseInfo getAddonByTag(String owner, String repo, String addonName, String serverVersion) {
		try {
			String tag = findMatchingTag(owner, repo, serverVersion);
			if (tag == null) {
				logger.warn("No matching tag found for MC " + serverVersion);
				return null;
			}

			String cacheKey = owner + "/" + repo + "/" + addonName + "/" + tag;
			CachedRelease cached = releaseCache.get(cacheKey);

			if (cached != null && !cached.isExpired()) {
				logger.debug("Using cached tag: " + tag);
				return cached.release != null ? new ReleaseInfo(tag, addonName + ".jar", getDownloadUrl(owner, repo, addonName, tag)) : null;
			}

			String downloadUrl = getDownloadUrl(owner, repo, addonName, tag);
			ReleaseInfo info = new ReleaseInfo(tag, addonName + ".jar", downloadUrl);
			
			JsonObject fakeRelease = new JsonObject();
			fakeRelease.addProperty("tag_name", tag);
			releaseCache.put(cacheKey, new CachedRelease(fakeRelease));

			return info;

		} catch (Exception e) {
			logger.error("Failed to fetch addon by tag", e);
			return null;
		}
	}

	/**
	 * Finds a matching tag for the specified version.
	 * Priority: exact match > wildcard (X.Y.x) > major.minor (X.Y)
	 * 
	 * @param owner repository owner
	 * @param repo  repository name
	 * @param serverVersion MC version (e.g., "1.21.8")
	 * @return matching tag name or null
	 */
	private String findMatchingTag(String owner, String repo, String serverVersion) {
		try {
			String tagsUrl = apiBase + "/repos/" + owner + "/" + repo + "/tags";
			HttpRequest request = HttpRequest.newBuilder().uri(URI.create(tagsUrl)).timeout(HTTP_TIMEOUT)
					.header("Accept", "application/vnd.github+json").GET().build();

			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				logger.warn("Failed to fetch tags: HTTP " + response.statusCode());
				return null;
			}

			JsonArray tags = JsonParser.parseString(response.body()).getAsJsonArray();
			logger.debug("Found " + tags.size() + " tags for " + owner + "/" + repo);

			String majorMinor = extractMajorMinor(serverVersion);
			
			// 1. Try exact match: ["1.21.8"]
			logger.debug("Searching for exact match: " + serverVersion);
			for (int i = 0; i < tags.size(); i++) {
				JsonObject tag = tags.get(i).getAsJsonObject();
				String tagName = tag.get("name").getAsString();
				if (tagName.equals(serverVersion)) {
					logger.info("Found exact tag match: " + tagName);
					return tagName;
				}
			}

			// 2. Try wildcard: ["1.21.x"]
			String wildcardTag = majorMinor + ".x";
			logger.debug("Searching for wildcard match: " + wildcardTag);
			for (int i = 0; i < tags.size(); i++) {
				JsonObject tag = tags.get(i).getAsJsonObject();
				String tagName = tag.get("name").getAsString();
				if (tagName.equals(wildcardTag)) {
					logger.info("Found wildcard tag match: " + tagName);
					return tagName;
				}
			}

			// 3. Try major.minor: ["1.21"]
			logger.debug("Searching for major.minor match: " + majorMinor);
			for (int i = 0; i < tags.size(); i++) {
				JsonObject tag = tags.get(i).getAsJsonObject();
				String tagName = tag.get("name").getAsString();
				if (tagName.equals(majorMinor)) {
					logger.info("Found major.minor tag match: " + tagName);
					return tagName;
				}
			}

			logger.warn("No matching tag found for version " + serverVersion);
			return null;

		} catch (Exception e) {
			logger.error("Failed to find matching tag", e);
			return null;
		}
	}

	/**
	 * Constructs GitHub release download URL.
	 * Format: {download base}/{owner}/{repo}/releases/download/{tag}/{addonName}.jar
	 * 
	 * @param owner repository owner
	 * @param repo  repository name
	 * @param addonName addon name
	 * @param tag   release tag
	 * @return download URL
	 */
	private String getDownloadUrl(String owner, String repo, String addonName, String tag) {
		return String.format("%s/%s/%s/releases/download/%s/%s.jar", downloadBase, owner, repo, tag, addonName);
	}

	/**
	 * Extracts major.minor version from MC version string.
	 * E.g., "1.21.8" -> "1.21"
	 */
	private String extractMajorMinor(String version) {
		String[] parts = version.split("\\.");
		if (parts.length >= 2) {
			return parts[0] + "." + parts[1];
		}
		return version;
	}

	/**
	 * Downloads a file from the specified URL.
	 * 
	 * @param url download URL
	 * @return file bytes
	 * @throws IOException if download fails
	 * @throws InterruptedException if download is interrupted
	 */
	public byte[] downloadFile(String url) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(HTTP_TIMEOUT).GET().build();

		HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() != 200) {
			throw new IOException("Download failed: HTTP " + response.statusCode());
		}

		return response.body();
	}

	/**
	 * Cleans expired entries from the cache.
	 */
	public void cleanCache() {
		releaseCache.entrySet().removeIf(entry -> entry.getValue().isExpired());
	}

	/**
	 * Information about a GitHub release.
	 */
	public static class ReleaseInfo {
		private final String version;
		private final String fileName;
		private final String downloadUrl;

		public ReleaseInfo(String version, String fileName, String downloadUrl) {
			this.version = version;
			this.fileName = fileName;
			this.downloadUrl = downloadUrl;
		}

		public String getVersion() {
			return version;
		}

		public String getFileName() {
			return fileName;
		}

		public String getDownloadUrl() {
			return downloadUrl;
		}
	}

	/**
	 * Cached release information with TTL support.
	 */
	private static class CachedRelease {
		private final JsonObject release;
		private final long timestamp;

		public CachedRelease(JsonObject release) {
			this.release = release;
			this.timestamp = System.currentTimeMillis();
		}

		public boolean isExpired() {
			return System.currentTimeMillis() - timestamp > CACHE_TTL_MS;
		}
	}
}
