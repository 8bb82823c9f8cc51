package openauth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

// SKELETON
public class OpenAuthClient {
	public OpenAuthClient(String authorizeUrl, String tokenUrl, String clientId, String clientSecret, String redirectUri, String scope) { }
	public static String generateRandomBase64UrlString() { throw new UnsupportedOperationException(); }
	public String erzeugeAutorisierungsURL(String state, AuthorizationParameter parameter) throws UnsupportedEncodingException { throw new UnsupportedOperationException(); }
	public OpenAuthTokenResponse accesstokenAnfordern(String code, AuthorizationParameter parameter) throws IOException { throw new UnsupportedOperationException(); }
	public OpenAuthTokenResponse refreshAccessToken(String refreshToken) throws IOException { throw new UnsupportedOperationException(); }

	public static class AuthorizationParameter {
		public AuthorizationParameter(String codeVerifier) { }
	}

	public static class OpenAuthTokenResponse {
		public final String tokenType;
		public final String refreshToken;
		public final String accessToken;
		public final long expirationTime;
		public OpenAuthTokenResponse(String tokenType, String refreshToken, long expiresIn, String accessToken, long expirationTime) {
			this.tokenType = tokenType; this.refreshToken = refreshToken; this.accessToken = accessToken; this.expirationTime = expirationTime;
		}
		public boolean needsToRequestAccessToken() { throw new UnsupportedOperationException(); }
	}
}
