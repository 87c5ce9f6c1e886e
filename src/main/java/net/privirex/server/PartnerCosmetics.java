/*
 * Grants a cosmetic item to a player through a signed HTTP call to the Evade cosmetics API. grant
 * first checks the config credentials and the item id, then builds a JSON body with the dashless
 * player UUID, the lowercased item and a 16-byte random hex nonce. It signs that body with an
 * HMAC-SHA256 hex digest, keyed by the partner key, and posts it asynchronously on the one shared
 * HttpClient. The returned future completes with the reply's granted flag or fails with a
 * GrantException.
 */
package net.privirex.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signed grants to Evade's cosmetics API. Each request carries the partner id, a timestamp and an
 * HMAC-SHA256 signature over both and the body.
 */
final class PartnerCosmetics {

	/**
	 * Lowercase letter or digit first, then 1 to 31 more of letters, digits or hyphens, so 2 to 32
	 * characters in all.
	 */
	private static final Pattern PARTNER_ID = Pattern.compile("[a-z0-9][a-z0-9-]{1,31}");
	/**
	 * 1 to 48 characters; grant lowercases the input first, so "Hat_1" is checked as "hat_1".
	 */
	private static final Pattern ITEM_ID = Pattern.compile("[a-z0-9][a-z0-9_-]{0,47}");
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10)).build();

	private PartnerCosmetics() {}

	/**
	 * A status of 0 means the call failed before any HTTP response, such as a bad config, a bad
	 * id, signing or the network; otherwise it holds the response code.
	 */
	static final class GrantException extends RuntimeException {
		final int status;
		GrantException(int status, String message) { super(message); this.status = status; }
	}

	static boolean configured(PluginConfig c) {
		return c != null && c.partnerId != null && PARTNER_ID.matcher(c.partnerId).matches()
				&& c.partnerKey != null && c.partnerKey.length() >= 16;
	}

	/**
	 * Grant {@code itemId} to {@code player}. Completes with the reply's {@code granted} flag on HTTP 200,
	 * otherwise fails with a {@link GrantException}.
	 */
	static CompletableFuture<Boolean> grant(PluginConfig c, UUID player, String itemId) {
		if (!configured(c)) return CompletableFuture.failedFuture(new GrantException(0,
				"Partner cosmetics are off: set cosmetics.partner-id and cosmetics.partner-key in config.yml"));
		String item = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
		if (player == null || !ITEM_ID.matcher(item).matches())
			return CompletableFuture.failedFuture(new GrantException(0, "Not a valid cosmetic id: " + itemId));

		JsonObject body = new JsonObject();
		body.addProperty("uuid", player.toString().replace("-", ""));
		body.addProperty("item", item);
		byte[] nonce = new byte[16];
		RANDOM.nextBytes(nonce);
		body.addProperty("nonce", HexFormat.of().formatHex(nonce));
		String raw = body.toString();
		String ts = Long.toString(System.currentTimeMillis());
		String sig;
		// The signed text is partner id, timestamp and the exact body string joined by newlines,
		// so raw must be sent unchanged below.
		try { sig = sign(c.partnerKey, c.partnerId + "\n" + ts + "\n" + raw); }
		catch (Exception e) { return CompletableFuture.failedFuture(new GrantException(0, "Couldn't sign the request: " + e.getMessage())); }

		// PluginConfig strips a trailing slash from the URL, so the path joins with exactly one
		// slash.
		HttpRequest req = HttpRequest.newBuilder(URI.create(c.cosmeticsApiUrl + "/api/partner/grant"))
				.timeout(Duration.ofSeconds(15))
				.header("content-type", "application/json")
				.header("user-agent", "EvadeServerAPI")
				.header("x-evade-partner", c.partnerId)
				.header("x-evade-timestamp", ts)
				.header("x-evade-signature", sig)
				.POST(HttpRequest.BodyPublishers.ofString(raw, StandardCharsets.UTF_8))
				.build();
		// A throw inside handle fails the returned future with a CompletionException whose cause
		// is the GrantException.
		return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).handle((res, err) -> {
			if (err != null) throw new GrantException(0, "Couldn't reach Evade: " + err.getMessage());
			JsonObject o = parse(res.body());
			// A 200 reply with an unreadable body or no granted field yields false rather than a
			// failure.
			if (res.statusCode() == 200) return o != null && o.has("granted") && o.get("granted").getAsBoolean();
			// Without a JSON error field the message falls back to the status, e.g. "HTTP 503".
			String msg = o != null && o.has("error") ? o.get("error").getAsString() : "HTTP " + res.statusCode();
			throw new GrantException(res.statusCode(), msg);
		});
	}

	static String sign(String key, String message) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
	}

	private static JsonObject parse(String s) {
		try {
			JsonElement e = JsonParser.parseString(s);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException ignored) { return null; }
	}
}
