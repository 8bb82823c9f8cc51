/*
 * Obtains OAuth access tokens for SMTP login of one mail address and keeps them in the Java user
 * preferences, under one node per provider and address. requestAccesstoken tries a stored
 * unexpired access token first, then a stored refresh token, and finally a browser authorization
 * that the user must confirm. The refresh and browser paths save the new tokens. Browser
 * authorization opens the URL built by the client, then blocks in OpenAuthRedirectServer on the
 * port named in the redirect URI, checks the returned state and exchanges the code for tokens. One
 * state value and one authorization parameter are created per handler and reused for every
 * authorization it starts.
 */
package openauth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import jghelpers.JGHelpers;

import openauth.OpenAuthClient.AuthorizationParameter;
import openauth.OpenAuthClient.OpenAuthTokenResponse;
import zenderen.Gui;
import zenderen.PduiOptions;
import zenderen.misc.Messages;

public class SMTPModernAuthHandler {
	private static final String CHARSET = "UTF-8";

	// Constants. Used as keys in the preference store to retrieve the token information
	private static final String TOKEN_TYPE_PREFERENCE_KEY = "token_type";
	private static final String REFRESH_TOKEN_PREFERENCE_KEY = "refresh_token";
	private static final String ACCESS_TOKEN_PREFERENCE_KEY = "access_token";
	private static final String ACCESS_TOKEN_EXPIRES_TIME_MILLIS_PREFERENCE_KEY = "access_token_expires_time";

	/**
	 * Each node holds the four token entries for one account, so accounts never overwrite each
	 * other's tokens.
	 */
	private final Preferences preference;

	private String provider;
	private String email;
	private int port;
	private OpenAuthClient client;
	/**
	 * Random value put into the authorization URL and compared with the state parameter of the
	 * redirect.
	 */
	private String state;
	private AuthorizationParameter parameter;

	/**
	 * Rejects a null or blank provider, client id or secret and a non-positive port before any
	 * preference node or client is created. The email is not checked.
	 */
	public SMTPModernAuthHandler(String email, String provider, String clientId, String clientSecret, int serverPort) {
		this.provider = provider;
		this.email = email;
		this.port = serverPort;
		if (provider == null || provider.trim().isEmpty()) {
			throw new RuntimeException("Provider must be set");
		}
		if (clientId == null || clientId.trim().isEmpty()) {
			throw new IllegalArgumentException("Client-Id must be set");
		}
		if (clientSecret == null || clientSecret.trim().isEmpty()) {
			throw new IllegalArgumentException("Client-Secret must be set");
		}
		if (serverPort <= 0) {
			throw new IllegalArgumentException("Server port must be set and positive");
		}

		// With provider p and email x@y, this gives node /valdato/SmtpModernAuth/p/x@y.
		preference = Preferences.userRoot().node("/valdato/SmtpModernAuth/" + this.provider + "/" + this.email);

		// The same port goes into the client's redirect URI and later into the redirect server, so
		// the browser reaches the listener.
		client = OpenAuthClientFactory.getClient(this.provider, clientId, clientSecret, port);
		if (client == null) {
			throw new IllegalStateException("Failed to initialize OpenAuthClient for provider \"" + provider + "\".");
		}

		parameter = new AuthorizationParameter(OpenAuthClient.generateRandomBase64UrlString());
		state = OpenAuthClient.generateRandomBase64UrlString();
	}

	/**
	 * Rebuilds a token response from stored strings. Missing keys yield empty strings and an
	 * expiry of 0, and a stored expiry that is not numeric throws NumberFormatException.
	 */
	private OpenAuthTokenResponse getOpenAuthToken() {
		String tokenType = preference.get(TOKEN_TYPE_PREFERENCE_KEY, "");
		String refreshToken = preference.get(REFRESH_TOKEN_PREFERENCE_KEY, "");
		String accessToken = preference.get(ACCESS_TOKEN_PREFERENCE_KEY, "");
		long expirationTimeInMillis = Long
				.parseLong(preference.get(ACCESS_TOKEN_EXPIRES_TIME_MILLIS_PREFERENCE_KEY, "0"));
		return new OpenAuthTokenResponse(tokenType, refreshToken, 0, accessToken, expirationTimeInMillis);
	}

	/**
	 * Writes all four entries and then flushes them to the backing store. A flush failure is only
	 * printed, and Preferences.put throws NullPointerException on a null field.
	 */
	private void saveOpenAuthTokens(OpenAuthTokenResponse tokenAntwort) {
		preference.put(TOKEN_TYPE_PREFERENCE_KEY, tokenAntwort.tokenType);
		preference.put(REFRESH_TOKEN_PREFERENCE_KEY, tokenAntwort.refreshToken);
		preference.put(ACCESS_TOKEN_PREFERENCE_KEY, tokenAntwort.accessToken);
		preference.put(ACCESS_TOKEN_EXPIRES_TIME_MILLIS_PREFERENCE_KEY, Long.toString(tokenAntwort.expirationTime));

		try {
			preference.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	public void deleteOpenAuthToken() {
		preference.remove(TOKEN_TYPE_PREFERENCE_KEY);
		preference.remove(REFRESH_TOKEN_PREFERENCE_KEY);
		preference.remove(ACCESS_TOKEN_PREFERENCE_KEY);
		preference.remove(ACCESS_TOKEN_EXPIRES_TIME_MILLIS_PREFERENCE_KEY);
		try {
			preference.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	private OpenAuthTokenResponse waitForRedirectAndGetToken() throws IOException {
		System.out.println("SMTPModernAuthHandler::waitForRedirectAndGetToken -> Starting the redirect server...");
		OpenAuthRedirectServer redirectServer = new OpenAuthRedirectServer(port);
		HashMap<String, String> queryParameters = redirectServer.waitForRedirect();
		// A redirect whose state is missing or different is rejected before the code is used. A
		// missing state fails because equals(null) is false.
		if (!state.equals(queryParameters.get("state"))) {
			throw new IllegalArgumentException("The state parameter of the redirect does not match the authorization request.");
		}
		OpenAuthTokenResponse antwort = client.accesstokenAnfordern(queryParameters.get("code"), parameter);

		System.out.println(
				"SMTPModernAuthHandler::waitForRedirectAndGetToken -> Access token and refresh token received.");
		return antwort;
	}

	/**
	 * Runs browser authorization without asking the user and without saving the tokens; only the
	 * refresh token is returned.
	 */
	public String requestNewRefreshToken() throws IOException, UnsupportedEncodingException {
		System.out.println(
				"SMTPModernAuthHandler::requestAccesstoken -> User authorization required. Opening the authorization URL...");
		String url = client.erzeugeAutorisierungsURL(state, parameter);
		JGHelpers.openHyperlink(url);
		System.out.println(
				"Authorization URL opened. Now waiting for user redirection to retrieve access token.");
		OpenAuthTokenResponse antwort = waitForRedirectAndGetToken();
		return antwort.refreshToken;
	}

	public String requestAccesstoken() throws IOException, UnsupportedEncodingException {
		OpenAuthTokenResponse token = getOpenAuthToken();

		// Order matters: a valid cached access token avoids any network call, a stored refresh
		// token avoids user interaction, and only then is the user asked. A refresh token that the
		// server refuses is removed, and the user is asked.
		if (!token.needsToRequestAccessToken()) {
			System.out.println(
					"SMTPModernAuthHandler::requestAccesstoken -> Using cached access token for authentication.");
			return token.accessToken;
		}
		if (!token.refreshToken.isEmpty()) {
			System.out.println(
					"SMTPModernAuthHandler::requestAccesstoken -> Requesting a new access token using the refresh token.");
			try {
				OpenAuthTokenResponse antwort = client.refreshAccessToken(token.refreshToken);
				saveOpenAuthTokens(antwort);
				System.out.println("SMTPModernAuthHandler::requestAccesstoken -> Successfully obtained new access token.");
				return antwort.accessToken;
			} catch (IOException e) {
				// Only the server's answer invalid_grant (expired or revoked) drops the stored
				// tokens; a connection failure keeps them.
				if (e.getMessage() == null || !e.getMessage().contains(": invalid_grant:")) {
					throw e;
				}
				System.out.println("SMTPModernAuthHandler::requestAccesstoken -> Refresh token refused: " + e.getMessage());
				deleteOpenAuthToken();
			}
		}

		// Reached when there is no usable cached access token and no stored refresh token, or when
		// the refresh token was refused. The dialog title ends with the email address.
		int result = JOptionPane.showConfirmDialog(null,
				Messages.getString("SMTPModernAuthHandler.userAuthorizationNeeded"),
				Messages.getString("SMTPModernAuthHandler.userAuthorizationNeededTitle") + " " + email,
				JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);

		// User does not want to allow the authorization.
		if (result != JOptionPane.YES_OPTION) {
			System.out.println(
					"SMTPModernAuthHandler::requestAccesstoken -> User authorization is required, but the user does not want to authorize the app.");
			// An empty string means no token, the same convention
			// OpenAuthClientFactory.getNewAccesstoken uses.
			return "";
		}
		System.out.println(
				"SMTPModernAuthHandler::requestAccesstoken -> User authorization required. Opening the authorization URL...");
		String url = client.erzeugeAutorisierungsURL(state, parameter);
		JGHelpers.openHyperlink(url);
		System.out.println(
				"Authorization URL opened. Now waiting for user redirection to retrieve access token.");
		OpenAuthTokenResponse antwort = waitForRedirectAndGetToken();

		// Saving lets later calls use the cached access token or the refresh token without asking
		// the user again.
		saveOpenAuthTokens(antwort);
		return antwort.accessToken;
	}

	/**
	 * Manual run with a fixed address: performs a browser authorization through the configured
	 * options, then refreshes with the received refresh token and discards the resulting access
	 * token.
	 */
	public static void main(String[] args) throws Exception {
		PduiOptions options = Gui.getOptions();
		SMTPModernAuthHandler smtpModernAuthHandler = new SMTPModernAuthHandler("user@mail.example",
				options.smtpModernAuthProvider, options.smtpModernAuthClientId, options.smtpModernAuthClientSecret,
				options.smtpModernAuthServerPort);
		String refreshToken = smtpModernAuthHandler.requestNewRefreshToken();

		OpenAuthClientFactory.getNewAccesstoken("microsoft", options.smtpModernAuthClientId,
				options.smtpModernAuthClientSecret, refreshToken);

		System.out.println("Fertig");
	}
}
