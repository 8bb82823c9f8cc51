/*
 * Tests the SMTP OAuth flow against a stub token server started once per class, with the browser
 * launch supplied through BROWSER. The five OAuth fields of the shared options instance are saved,
 * pointed at the stub and a free redirect port, and restored afterwards. The tests run the token
 * work packets, SMTPModernAuthHandler's stored-token, refresh and interactive paths, which keep
 * tokens under a per-address Preferences node, and the client's URL building and error paths. Each
 * test that stores tokens uses a unique address and removes its node in finally.
 */
package openauth;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.*;
import java.util.prefs.Preferences;
import javax.swing.*;
import org.junit.jupiter.api.*;

import cyvafen.PduiWorkPacket;
import openauth.OpenAuthClient.*;
import testsupport.StubProcess;
import zenderen.Gui;
import zenderen.PduiOptions;

/** Needs BROWSER=stubs/oauth/browser in the test JVM's environment (surefire). */
class SMTPModernAuthTest {
  /**
   * This is the instance that the handlers and work packets read, so changes made here reach them
   * directly.
   */
  static final PduiOptions O = Gui.getOptions();
  static StubProcess stub;
  static PduiOptions saved = new PduiOptions();

  @BeforeAll
  static void start() throws Exception {
    saved.smtpModernAuthLoginUrl = O.smtpModernAuthLoginUrl;
    saved.smtpModernAuthClientId = O.smtpModernAuthClientId;
    saved.smtpModernAuthClientSecret = O.smtpModernAuthClientSecret;
    saved.smtpModernAuthServerPort = O.smtpModernAuthServerPort;
    saved.smtpModernAuthProvider = O.smtpModernAuthProvider;
    // Fails early with this message when the environment lacks BROWSER.
    assertNotNull(System.getenv("BROWSER"), "BROWSER must name stubs/oauth/browser");
    int port = StubProcess.freePort();
    // The stub accepts the client id "cid" with the secret "sec", which are the values written
    // into the options below.
    stub = StubProcess.startJava(port, "stubs/oauth/OAuthServer.java", "" + port, "cid:sec");
    O.smtpModernAuthLoginUrl = "http://127.0.0.1:" + port;
    O.smtpModernAuthClientId = "cid";
    O.smtpModernAuthClientSecret = "sec";
    // The redirect listener gets a free port of its own, separate from the stub server's port.
    O.smtpModernAuthServerPort = StubProcess.freePort();
    O.smtpModernAuthProvider = "microsoft";
  }

  @AfterAll
  static void stop() {
    if (stub != null) {
      stub.close();
    }
    O.smtpModernAuthLoginUrl = saved.smtpModernAuthLoginUrl;
    O.smtpModernAuthClientId = saved.smtpModernAuthClientId;
    O.smtpModernAuthClientSecret = saved.smtpModernAuthClientSecret;
    O.smtpModernAuthServerPort = saved.smtpModernAuthServerPort;
    O.smtpModernAuthProvider = saved.smtpModernAuthProvider;
  }

  /** As zenderen.Gui runs a work packet. */
  static String packet(String name, String arg) throws Exception {
    PduiWorkPacket p = (PduiWorkPacket) Class.forName("cyvafen." + name).getDeclaredConstructor().newInstance();
    p.setArgument(arg);
    p.run();
    return p.getResult();
  }

  static String refreshToken() throws Exception {
    return packet("SMTPModernAuthRefreshTokenAnfragen", "");
  }

  static SMTPModernAuthHandler handler(String email) {
    return new SMTPModernAuthHandler(email, "microsoft", "cid", "sec", O.smtpModernAuthServerPort);
  }

  static Preferences prefs(String email) {
    return Preferences.userRoot().node("/valdato/SmtpModernAuth/microsoft/" + email);
  }

  static int count(String logged) throws IOException {
    // split with -1 yields one more piece than there are matches, e.g. "aXbX" split on "X" gives 3
    // pieces; only differences between counts are compared, so the extra 1 cancels out.
    return stub.output().split(logged, -1).length;
  }

  @Test
  void refreshTokenWorkPacket() throws Exception {
    // A valid refresh token is at least 20 word characters or hyphens.
    assertTrue(refreshToken().matches("[\\w-]{20,}"));
    O.smtpModernAuthClientSecret = "wrong";
    try {
      String result = refreshToken();
      // A wrong secret makes the packet return the server's invalid_client error instead of
      // throwing.
      assertTrue(result.startsWith("Fehlermeldung:") && result.contains("invalid_client"), result);
    } finally {
      O.smtpModernAuthClientSecret = "sec";
    }
  }

  @Test
  void accessTokenWorkPacket() throws Exception {
    String name = "SMTPModernAuthAccessTokenAnfragen";
    assertTrue(packet(name, "cid:sec:" + refreshToken()).matches("[\\w-]{20,}"));
    assertTrue(packet(name, "cid:sec").startsWith("Fehlermeldung:"));
    // A refresh token the server rejects yields an empty result, unlike the missing third part,
    // which yields an error message.
    assertEquals("", packet(name, "cid:sec:rejected"));
  }

  @Test
  void handlerMain() throws Exception {
    int n = count("token 200 refresh_token");
    SMTPModernAuthHandler.main(new String[0]);
    // One run of main must perform exactly one more successful token request, as logged by the
    // stub.
    assertEquals(n + 1, count("token 200 refresh_token"));
  }

  @Test
  void requestAccesstokenCachedRefreshedDeleted() throws Exception {
    // A unique address per run keeps Preferences left over from earlier runs out of the test.
    String email = "cached" + System.nanoTime() + "@mail.example";
    Preferences p = prefs(email);
    try {
      SMTPModernAuthHandler h = handler(email);
      p.put("access_token", "cached");
      // An expiry 60 s in the future makes the cached token be returned without contacting the
      // server.
      p.put("access_token_expires_time", "" + (System.currentTimeMillis() + 60000));
      assertEquals("cached", h.requestAccesstoken());
      String rt = refreshToken();
      p.put("refresh_token", rt);
      // An expiry of 1 ms after the epoch has passed, which forces a refresh with the stored
      // refresh token.
      p.put("access_token_expires_time", "1");
      String at = h.requestAccesstoken();
      assertNotEquals("cached", at);
      assertEquals(at, p.get("access_token", null));
      // The default rt makes this fail if the key is missing, so the refresh token must have been
      // replaced by a new one.
      assertNotEquals(rt, p.get("refresh_token", rt));
      assertEquals(at, h.requestAccesstoken());
      h.deleteOpenAuthToken();
      // Deleting the token removes every key of the address's node.
      assertEquals(0, p.keys().length);
    } finally {
      p.removeNode();
    }
  }

  @Test
  void requestAccesstokenInteractive() throws Exception {
    // The interactive path shows a dialog, so the test is skipped without a display.
    assumeFalse(GraphicsEnvironment.isHeadless());
    String email = "dialog" + System.nanoTime() + "@mail.example";
    Preferences p = prefs(email);
    // Polls every 100 ms for a showing JDialog whose first component is a JOptionPane, answers YES
    // on the event thread, and stops after the first answer or when interrupted.
    Thread yes = new Thread(() -> {
      while (true) {
        for (Window w : Window.getWindows()) {
          if (w.isShowing() && w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JOptionPane op) {
            SwingUtilities.invokeLater(() -> op.setValue(JOptionPane.YES_OPTION));
            return;
          }
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          return;
        }
      }
    });
    yes.setDaemon(true);
    yes.start();
    // A refresh token unknown to the stub forces the interactive path, after which both tokens
    // must be stored anew.
    p.put("refresh_token", "revoked");
    try {
      String at = handler(email).requestAccesstoken();
      assertFalse(at.isEmpty());
      assertEquals(at, p.get("access_token", null));
      assertFalse(p.get("refresh_token", "").isEmpty());
      assertNotEquals("revoked", p.get("refresh_token", ""));
    } finally {
      yes.interrupt();
      p.removeNode();
    }
  }

  @Test
  void expiryAndPkceChallenge() throws Exception {
    long now = System.currentTimeMillis();
    // Only a token with type and tokens present and an expiry time still ahead needs no new
    // request.
    assertFalse(new OpenAuthTokenResponse("Bearer", "r", 60, "a", now + 60000).needsToRequestAccessToken());
    assertTrue(new OpenAuthTokenResponse("Bearer", "r", 0, "a", now - 1).needsToRequestAccessToken());
    assertTrue(new OpenAuthTokenResponse(null, null, 60, null, now + 60000).needsToRequestAccessToken());
    // RFC 7636, appendix B
    String url = new OpenAuthClient("http://h/a", "", "id", "", "http://localhost:1/o", "s")
        .erzeugeAutorisierungsURL("x y", new AuthorizationParameter("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
    // The challenge is the S256 hash of the verifier passed to AuthorizationParameter.
    assertTrue(url.contains("code_challenge=E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM&code_challenge_method=S256"), url);
    // The state is form-encoded with '+' for the space, and the redirect URI is percent-encoded.
    assertTrue(url.contains("state=x+y") && url.contains("redirect_uri=http%3A%2F%2Flocalhost%3A1%2Fo"), url);
  }

  @Test
  void errorAnswerStateMismatchAndErrorRedirect() throws Exception {
    IOException e = assertThrows(IOException.class,
        () -> OpenAuthClientFactory.getClient("microsoft", "cid", "sec").refreshAccessToken("unknown"));
    // The server's error code and description reach the IOException message.
    assertTrue(e.getMessage().contains("invalid_grant: unknown refresh token"), e.getMessage());
    String url = O.smtpModernAuthLoginUrl;
    O.smtpModernAuthLoginUrl = "http://127.0.0.1:" + StubProcess.freePort(); // the browser stand-in gets no answer
    String email = "state" + System.nanoTime() + "@mail.example";
    SMTPModernAuthHandler h = handler(email);
    // The handler keeps the unreachable login URL given at construction, so the shared option can
    // be restored at once.
    O.smtpModernAuthLoginUrl = url;
    ExecutorService ex = Executors.newSingleThreadExecutor();
    try {
      prefs(email).put("refresh_token", "kept");
      assertThrows(IOException.class, h::requestAccesstoken);
      // A failed interactive attempt must leave the stored refresh token untouched.
      assertEquals("kept", prefs(email).get("refresh_token", null));
      // A forged state is rejected, and an error redirect is reported as the error code and
      // description on two lines.
      assertTrue(redirect(ex, h, "code=c&state=forged").contains("state parameter"));
      assertTrue(redirect(ex, h, "error=access_denied&error_description=no").contains("access_denied\nno"));
    } finally {
      ex.shutdownNow();
      prefs(email).removeNode();
    }
  }

  /** The message of the exception when the redirect server receives /oauth?query. */
  static String redirect(ExecutorService ex, SMTPModernAuthHandler h, String query) throws Exception {
    // requestNewRefreshToken opens the redirect listener on another thread; the loop retries the
    // connection every 100 ms, up to 100 times (about 10 s), until the listener accepts, sends one
    // HTTP/1.0 request, and then expects the call to fail.
    Future<String> result = ex.submit(h::requestNewRefreshToken);
    for (int i = 0; i < 100; i++, Thread.sleep(100)) {
      try (Socket s = new Socket("127.0.0.1", O.smtpModernAuthServerPort)) {
        s.getOutputStream().write(("GET /oauth?" + query + " HTTP/1.0\r\n\r\n").getBytes());
        break;
      } catch (IOException notYet) {
      }
    }
    return assertThrows(ExecutionException.class, result::get).getCause().getMessage();
  }
}
