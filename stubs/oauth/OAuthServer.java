// Stand-in for the OAuth 2 sign-in service (login.microsoftonline.com, /common/oauth2/v2.0/...).
// Single-file JDK-only program on 127.0.0.1:
//   java stubs/oauth/OAuthServer.java <port> <clientId>:<clientSecret> [<clientId>:<clientSecret> ...]
// GET  /common/oauth2/v2.0/authorize: checks client_id, redirect_uri (loopback), response_type=code
//      and code_challenge with code_challenge_method=S256, then redirects (302) to redirect_uri with
//      a fresh code and the state, as after the user's consent.
// POST /common/oauth2/v2.0/token: grant_type=authorization_code (client secret, redirect_uri and
//      PKCE code_verifier checked; a code is used once) or grant_type=refresh_token (only refresh
//      tokens it issued, for the same client). Answers fresh random tokens as JSON, otherwise a JSON
//      error with HTTP 400. Each request is logged on stdout.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthServer {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Map<String, String> clients = new HashMap<>();
  /** code -> {clientId, redirectUri, codeChallenge} */
  private static final Map<String, String[]> codes = new ConcurrentHashMap<>();
  /** refresh token -> clientId */
  private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: java stubs/oauth/OAuthServer.java <port> <clientId>:<clientSecret> [...]");
      System.exit(2);
    }
    for (int inx = 1; inx < args.length; inx++) {
      String[] client = args[inx].split(":", 2);
      clients.put(client[0], client.length > 1 ? client[1] : "");
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/common/oauth2/v2.0/authorize", OAuthServer::authorize);
    server.createContext("/common/oauth2/v2.0/token", OAuthServer::token);
    server.start();
    System.out.println("OAuthServer listening on 127.0.0.1:" + args[0]);
  }

  private static String random() {
    byte[] bytes = new byte[24];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static Map<String, String> parse(String query) {
    Map<String, String> params = new HashMap<>();
    if (query == null || query.isEmpty()) {
      return params;
    }
    for (String pair : query.split("&")) {
      String[] kv = pair.split("=", 2);
      params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
          kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return params;
  }

  private static String enc(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      ex.getResponseBody().write(bytes);
    }
    ex.close();
  }

  private static boolean loopback(String uri) {
    try {
      URI parsed = URI.create(uri);
      return "http".equals(parsed.getScheme())
          && ("localhost".equals(parsed.getHost()) || "127.0.0.1".equals(parsed.getHost()));
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static void authorize(HttpExchange ex) throws IOException {
    // Any loopback http redirect URI is accepted for a known client, with no list of registered
    // URIs, and scope is never read; the real service only redirects to URIs registered for the
    // app.
    Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
    String clientId = q.getOrDefault("client_id", "");
    String redirectUri = q.getOrDefault("redirect_uri", "");
    // Without a known client or a valid redirect URI there is nowhere to redirect to: error page.
    if (!clients.containsKey(clientId) || !loopback(redirectUri)) {
      System.out.println("authorize 400 client_id=" + clientId + " redirect_uri=" + redirectUri);
      send(ex, 400, "text/plain; charset=utf-8", "unknown client_id or redirect_uri not a loopback URI");
      return;
    }
    String state = q.containsKey("state") ? "&state=" + enc(q.get("state")) : "";
    String sep = redirectUri.contains("?") ? "&" : "?";
    String location;
    if (!"code".equals(q.get("response_type"))) {
      location = redirectUri + sep + "error=unsupported_response_type" + state;
    } else if (q.getOrDefault("code_challenge", "").isEmpty() || !"S256".equals(q.get("code_challenge_method"))) {
      // Only S256 with a non-empty challenge gets a code here; the real service also takes the
      // plain method and does not demand PKCE from confidential clients.
      location = redirectUri + sep + "error=invalid_request&error_description="
          + enc("code_challenge with code_challenge_method=S256 required") + state;
    } else {
      String code = random();
      // Codes here stay valid until redeemed, with no expiry as at the real service.
      codes.put(code, new String[] {clientId, redirectUri, q.get("code_challenge")});
      location = redirectUri + sep + "code=" + code + state;
    }
    System.out.println("authorize 302 " + location);
    ex.getResponseHeaders().set("Location", location);
    send(ex, 302, "text/plain", "");
  }

  private static void token(HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) {
      error(ex, "invalid_request", "POST required");
      return;
    }
    Map<String, String> f = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String grant = f.getOrDefault("grant_type", "");
    String clientId = f.getOrDefault("client_id", "");
    if (!clients.containsKey(clientId) || !clients.get(clientId).equals(f.get("client_secret"))) {
      error(ex, "invalid_client", "unknown client_id or wrong client_secret");
      return;
    }
    if (grant.equals("authorization_code")) {
      String[] issued = codes.remove(f.getOrDefault("code", ""));
      if (issued == null || !issued[0].equals(clientId)) {
        error(ex, "invalid_grant", "unknown or used authorization code");
      } else if (!issued[1].equals(f.get("redirect_uri"))) {
        error(ex, "invalid_grant", "redirect_uri does not match the authorization request");
      } else if (!issued[2].equals(challenge(f.getOrDefault("code_verifier", "")))) {
        error(ex, "invalid_grant", "code_verifier does not match the code_challenge");
      } else {
        tokens(ex, clientId, grant);
      }
    } else if (grant.equals("refresh_token")) {
      if (!clientId.equals(refreshTokens.get(f.getOrDefault("refresh_token", "")))) {
        error(ex, "invalid_grant", "unknown refresh token");
      } else {
        tokens(ex, clientId, grant);
      }
    } else {
      error(ex, "unsupported_grant_type", "grant_type not supported");
    }
  }

  private static String challenge(String verifier) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static void tokens(HttpExchange ex, String clientId, String grant) throws IOException {
    String refreshToken = random();
    refreshTokens.put(refreshToken, clientId);
    System.out.println("token 200 " + grant);
    // The scope in the answer is fixed, whatever the request asked for.
    send(ex, 200, "application/json", "{\"token_type\":\"Bearer\",\"scope\":\"https://outlook.office.com/SMTP.Send\","
        + "\"expires_in\":3600,\"access_token\":\"" + random() + "\",\"refresh_token\":\"" + refreshToken + "\"}");
  }

  private static void error(HttpExchange ex, String error, String description) throws IOException {
    System.out.println("token 400 " + error + ": " + description);
    send(ex, 400, "application/json", "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
  }
}
