/*
 * Builds OAuth clients for SMTP login and uses them to trade a refresh token for new tokens.
 * getClient maps a provider name to authorize and token endpoints under a login URL taken from the
 * GUI options. getNewTokens wraps the refresh call so that every failure yields null. The
 * getNewAccesstoken overloads reduce that result to an access token string, and the one-argument
 * overload reads provider and credentials from the options.
 */
package openauth;

import java.io.IOException;

import openauth.OpenAuthClient.OpenAuthTokenResponse;
import zenderen.Gui;
import zenderen.PduiOptions;

public class OpenAuthClientFactory {
	public static final int DEFAULT_REDIRECT_PORT = 5052;
	private static String buildRedirectUri(int redirectPort) {
		return "http://localhost:" + redirectPort + "/oauth";
	}
	public static OpenAuthClient getClient(String provider, String clientId, String clientSecret) {
		return getClient(provider, clientId, clientSecret, DEFAULT_REDIRECT_PORT);
	}

	/**
	 * Only the provider string "microsoft" is recognized and any other value returns null. The
	 * requested scopes are SMTP sending plus offline_access.
	 */
	public static OpenAuthClient getClient(String provider, String clientId, String clientSecret, int redirectPort) {
		if(provider.equals("microsoft") ) {
			String loginUrl = Gui.getOptions().smtpModernAuthLoginUrl;
			return new OpenAuthClient(
				loginUrl + "/common/oauth2/v2.0/authorize",
				loginUrl + "/common/oauth2/v2.0/token",
				clientId,
				clientSecret,
				buildRedirectUri(redirectPort),
				"https://outlook.office.com/SMTP.Send offline_access"
			);		
		}
		return null;
	}
	
	/**
	 * Returns null instead of throwing when the refresh token is missing, the provider is unknown,
	 * or the refresh call throws IOException.
	 */
	public static OpenAuthTokenResponse getNewTokens(String provider, String clientId, String clientSecret, String refreshToken) {		
		if(refreshToken == null || refreshToken.isEmpty()) {
			System.err.println("OpenAuthClientFactory::getNewTokens -> No refreshToken was supplied!");
			return null;
		}
		OpenAuthClient client = getClient(provider, clientId, clientSecret);
		if(client == null) {
			System.err.println("OpenAuthClientFactory::getNewTokens -> Client could not be created! Please check clientId and clientSecret.");
			return null;
		}
		
		try {
			return client.refreshAccessToken(refreshToken);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}		
	}

	public static String getNewAccesstoken(String provider, String clientId, String clientSecret, String refreshToken) {		
		OpenAuthTokenResponse tokens = getNewTokens(provider, clientId, clientSecret, refreshToken);
		// An empty string, not null, tells the caller that no access token was obtained.
		return tokens == null ? "" : tokens.accessToken;				
	}
	
	public static String getNewAccesstoken(String refreshToken) {		
		PduiOptions options = Gui.getOptions();
		String provider = options.smtpModernAuthProvider;
		String clientId = options.smtpModernAuthClientId;
		String clientSecret = options.smtpModernAuthClientSecret;		
		return getNewAccesstoken(provider, clientId, clientSecret, refreshToken);		
	}	
}
