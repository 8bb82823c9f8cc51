/*
 * Builds the authorization URL for an OAuth 2 code flow with a PKCE S256 challenge, then exchanges
 * the returned code for tokens and later refreshes them, both through one form POST to the token
 * URL. A caller makes a verifier with generateRandomBase64UrlString and wraps it in an
 * AuthorizationParameter. It then sends the user to erzeugeAutorisierungsURL and passes the
 * received code with that same parameter to accesstokenAnfordern. Each answer becomes an
 * OpenAuthTokenResponse with an absolute expiry time.
 */
package openauth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth 2 client for the authorization code flow with PKCE (RFC 7636, method S256) and for
 * refreshing access tokens.
 */
public class OpenAuthClient {
	/**
	 * A charset name because the URLEncoder.encode(String, String) overload is used, which
	 * declares UnsupportedEncodingException.
	 */
	private static final String CHARSET = StandardCharsets.UTF_8.name();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String authorizeUrl;
	private final String tokenUrl;
	private final String clientId;
	private final String clientSecret;
	private final String redirectUri;
	private final String scope;

	public OpenAuthClient(String authorizeUrl, String tokenUrl, String clientId, String clientSecret, String redirectUri, String scope) {
		this.authorizeUrl = authorizeUrl;
		this.tokenUrl = tokenUrl;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
		this.scope = scope;
	}

	/** 32 random bytes as URL-safe base64 without padding (43 characters). */
	public static String generateRandomBase64UrlString() {
		// 32 bytes give 43 characters, the shortest verifier length PKCE allows (43 to 128).
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	public String erzeugeAutorisierungsURL(String state, AuthorizationParameter parameter) throws UnsupportedEncodingException {
		// Each parameter is percent-encoded on its own; only the hash of the verifier appears in
		// the URL, never the verifier itself.
		return authorizeUrl
				+ "?response_type=code"
				+ "&client_id=" + URLEncoder.encode(clientId, CHARSET)
				+ "&redirect_uri=" + URLEncoder.encode(redirectUri, CHARSET)
				+ "&scope=" + URLEncoder.encode(scope, CHARSET)
				+ "&state=" + URLEncoder.encode(state, CHARSET)
				+ "&code_challenge=" + URLEncoder.encode(parameter.codeChallenge(), CHARSET)
				+ "&code_challenge_method=S256";
	}

	public OpenAuthTokenResponse accesstokenAnfordern(String code, AuthorizationParameter parameter) throws IOException {
		// Sends the plain verifier so the server can hash it and compare it with the challenge
		// from the URL; the "" fallback makes a missing refresh_token come back as "".
		return requestToken("grant_type=authorization_code"
				+ "&code=" + URLEncoder.encode(code, CHARSET)
				+ "&redirect_uri=" + URLEncoder.encode(redirectUri, CHARSET)
				+ "&client_id=" + URLEncoder.encode(clientId, CHARSET)
				+ "&client_secret=" + URLEncoder.encode(clientSecret, CHARSET)
				+ "&code_verifier=" + URLEncoder.encode(parameter.codeVerifier, CHARSET), "");
	}

	/** Keeps the given refresh token when the answer carries none. */
	public OpenAuthTokenResponse refreshAccessToken(String refreshToken) throws IOException {
		// Unlike the code exchange, this sends scope again and no redirect_uri.
		return requestToken("grant_type=refresh_token"
				+ "&refresh_token=" + URLEncoder.encode(refreshToken, CHARSET)
				+ "&client_id=" + URLEncoder.encode(clientId, CHARSET)
				+ "&client_secret=" + URLEncoder.encode(clientSecret, CHARSET)
				+ "&scope=" + URLEncoder.encode(scope, CHARSET), refreshToken);
	}

	/**
	 * POSTs the form to the token URL. An answer with "error" (or any status other than 200)
	 * becomes an IOException carrying error and error_description.
	 */
	private OpenAuthTokenResponse requestToken(String form, String previousRefreshToken) throws IOException {
		// The 30-second timeout covers the whole request; form and answer are both UTF-8.
		HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl))
				.timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
				.build();
		HttpResponse<String> response;
		try {
			// A new HttpClient per call; send blocks until the answer arrives or the timeout
			// throws its own IOException.
			response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread still sees the interruption after
			// it catches the IOException.
			Thread.currentThread().interrupt();
			throw new IOException("Token request interrupted", e);
		}
		JSONObject json;
		try {
			// A body that is not a JSON object, for example an HTML error page, ends here with the
			// status and the raw body in the message.
			json = new JSONObject(response.body());
		} catch (JSONException e) {
			throw new IOException("Token endpoint answered HTTP " + response.statusCode() + " without JSON: " + response.body(), e);
		}
		// Checked after parsing so that the server's own error text reaches the message; a 200
		// answer that carries "error" also fails.
		if (json.has("error") || response.statusCode() != 200) {
			throw new IOException("Token endpoint answered HTTP " + response.statusCode() + ": "
					+ json.optString("error", "unknown_error") + ": " + json.optString("error_description", ""));
		}
		// expires_in is in seconds: 3600 gives now + 3,600,000 ms, while a missing value gives 0,
		// so the token counts as expired at once.
		long expiresIn = json.optLong("expires_in", 0);
		return new OpenAuthTokenResponse(json.optString("token_type", ""),
				json.optString("refresh_token", previousRefreshToken), expiresIn,
				json.optString("access_token", ""), System.currentTimeMillis() + expiresIn * 1000);
	}

	/**
	 * Carries the verifier from building the URL to redeeming the code, so both calls need the
	 * same verifier.
	 */
	public static class AuthorizationParameter {
		private final String codeVerifier;

		public AuthorizationParameter(String codeVerifier) {
			this.codeVerifier = codeVerifier;
		}

		/** BASE64URL(SHA-256(code verifier)) without padding. */
		private String codeChallenge() {
			try {
				// The verifier is hashed as US-ASCII bytes, as PKCE defines the challenge.
				byte[] hash = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
				return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
			} catch (NoSuchAlgorithmException e) {
				// Every Java platform must provide SHA-256, so this is not expected to occur.
				throw new IllegalStateException(e);
			}
		}
	}

	public static class OpenAuthTokenResponse {
		public final String tokenType;
		public final String refreshToken;
		public final String accessToken;
		/** Point in time (ms since the epoch) when the access token expires. */
		public final long expirationTime;

		/** Null values become "", because the handler stores the fields in Preferences. */
		public OpenAuthTokenResponse(String tokenType, String refreshToken, long expiresIn, String accessToken, long expirationTime) {
			this.tokenType = tokenType == null ? "" : tokenType;
			this.refreshToken = refreshToken == null ? "" : refreshToken;
			this.accessToken = accessToken == null ? "" : accessToken;
			this.expirationTime = expirationTime;
		}

		public boolean needsToRequestAccessToken() {
			// True when no access token was issued or the expiry time has been reached; the exact
			// expiry instant already counts as expired.
			return accessToken.isEmpty() || System.currentTimeMillis() >= expirationTime;
		}
	}
}
