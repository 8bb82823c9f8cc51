package zenderen.streams;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.prefs.Preferences;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.*;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.*;

import mail.SMTPMailer;
import openauth.OpenAuthClient;
import openauth.OpenAuthClientFactory;
import testsupport.StubProcess;
import zenderen.Gui;
import zenderen.PduiOptions;

/** Mail with OAuth 2 tokens from the sign-in stand-in: XOAUTH2 at GreenMail. */
class ModernAuthMailTest {
  static final PduiOptions O = Gui.getOptions();
  /**
   * Taken once at class load, before any test sets a field; copy goes over public fields only and
   * assigns references, not copies of the objects behind them.
   */
  static final PduiOptions SAVED = copy(O, new PduiOptions());
  static StubProcess oauth;
  static int oauthPort;

  static PduiOptions copy(PduiOptions from, PduiOptions to) {
    try {
      for (Field f : PduiOptions.class.getFields()) f.set(to, f.get(from));
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return to;
  }

  @BeforeAll
  static void start() throws Exception {
    oauthPort = StubProcess.freePort();
    // The last argument registers client cid with secret sec, the pair that signInSettings and
    // refreshToken use.
    oauth = StubProcess.startJava(oauthPort, "stubs/oauth/OAuthServer.java", "" + oauthPort, "cid:sec");
  }

  @BeforeEach
  void signInSettings() {
    O.smtpModernAuthLoginUrl = "http://127.0.0.1:" + oauthPort;
    O.smtpModernAuthClientId = "cid";
    O.smtpModernAuthClientSecret = "sec";
  }

  @AfterEach
  void restore() {
    copy(SAVED, O);
  }

  @AfterAll
  static void stop() {
    oauth.close();
  }

  /** A refresh token through the authorization code flow, with the consent given by the stand-in. */
  static String refreshToken() throws Exception {
    OpenAuthClient client = OpenAuthClientFactory.getClient("microsoft", "cid", "sec");
    OpenAuthClient.AuthorizationParameter parameter = new OpenAuthClient.AuthorizationParameter(OpenAuthClient.generateRandomBase64UrlString());
    HttpResponse<Void> consent = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(client.erzeugeAutorisierungsURL("s", parameter))).build(), HttpResponse.BodyHandlers.discarding());
    String code = consent.headers().firstValue("Location").get().replaceAll(".*[?&]code=([^&]*).*", "$1");
    return client.accesstokenAnfordern(URLDecoder.decode(code, StandardCharsets.UTF_8), parameter).refreshToken;
  }

  static int refreshes() throws IOException {
    // With limit -1 a trailing match still splits off an empty piece, so the count is the number
    // of refresh grants plus one; a log with two such lines gives 3, and tests only compare
    // differences.
    return oauth.output().split("token 200 refresh_token", -1).length;
  }

  @Test
  void reportMailWithRefreshTokenLogsInWithXoauth2() throws Exception {
    int port = StubProcess.freePort();
    // Authentication is off, so GreenMail takes the login whatever token it carries; what is
    // checked is that the client chose XOAUTH2 and refreshed once.
    GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp")).withConfiguration(
        GreenMailConfiguration.aConfig().withDisabledAuthentication());
    greenMail.start();
    O.emailHost = "127.0.0.1:" + port;
    O.emailFromAddress = O.emailUser = "report@example.test";
    O.debugMailSessions = true;
    int before = refreshes();
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The mail session trace, switched on by debugMailSessions, is captured from System.out so the
    // XOAUTH2 line can be found.
    System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
    try {
      PduiRepgenStreamTest.run(PduiRepgenStreamTest.DATA, "SENDMAIL=1", "EMAILRECIPIENT=kunde@example.test",
          "EMAILSUBJECT=Rechnungen", "ATTACHMENTNAME=R.pdf", "MODERNAUTHREFRESHTOKEN=" + refreshToken());
    } finally {
      System.setOut(out);
    }
    // refreshToken itself uses the authorization code grant, so exactly one refresh grant comes
    // from sending the mail.
    assertEquals(before + 1, refreshes());
    assertTrue(log.toString(StandardCharsets.UTF_8).contains("AUTH XOAUTH2 succeeded"));
    MimeMessage[] got = greenMail.getReceivedMessages();
    greenMail.stop();
    assertEquals(1, got.length);
    assertEquals("report@example.test kunde@example.test R.pdf [Nr 1 Anna, Nr 2 Bernd, Nr 3 Clara]", PduiRepgenStreamTest.describe(got[0]));
  }

  /** Runs in its own JVM, where smtp.office365.com resolves to this machine; one send per stored refresh token. */
  public static void main(String[] args) throws Exception {
    // args[0] is the GreenMail port and args[1] the user name. Each later argument is stored as
    // the user's refresh token before one send, and the printed line shows the result code and how
    // many keys the node still holds.
    SMTPMailer mailer = new SMTPMailer("smtp.office365.com:" + args[0], args[1]);
    mailer.setLogin(args[1], "basic");
    Preferences stored = Preferences.userRoot().node("/valdato/SmtpModernAuth/microsoft/" + args[1]);
    for (int i = 2; i < args.length; i++) {
      stored.put("refresh_token", args[i]);
      System.out.println("result " + mailer.sendMail("kunde@example.test", "s", "t").getResultCode() + ", stored keys " + stored.keys().length);
    }
  }

  @Test
  void failedModernAuthLoginOnMicrosoftHostDeletesTheStoredTokenAndTheNextSendAsksAgain() throws Exception {
    int port = StubProcess.freePort();
    GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    greenMail.start();
    // A unique user gives a Preferences node that holds nothing from earlier runs.
    String user = "ms" + System.nanoTime() + "@example.test";
    greenMail.setUser(user, user, "not-the-token");
    Preferences stored = Preferences.userRoot().node("/valdato/SmtpModernAuth/microsoft/" + user);
    Path dir = Files.createTempDirectory("ms");
    // jdk.net.hosts.file makes the child JVM resolve names from this file, so smtp.office365.com
    // reaches GreenMail on 127.0.0.1.
    Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 smtp.office365.com localhost\n");
    Path options = Files.writeString(dir.resolve("pdui.properties"), "useSmtpModernAuth=true\nsmtpModernAuthClientId=cid\n"
        + "smtpModernAuthClientSecret=sec\nsmtpModernAuthLoginUrl=http://127.0.0.1:" + oauthPort + "\n");
    int before = refreshes();
    try {
      // The two refresh tokens come from separate authorization code flows, one for each send in
      // main.
      Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + hosts,
          "-Dpdui.options=" + options, "-cp", System.getProperty("java.class.path"), getClass().getName(), "" + port, user,
          refreshToken(), refreshToken())
          .redirectErrorStream(true).start();
      String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // Three pieces mean the line appears twice: both sends end with result -402 and the stored
      // token gone, so the second send needed its own token.
      assertEquals(3, output.split("result -402, stored keys 0").length, output);
      assertEquals(before + 2, refreshes());
    } finally {
      // User Preferences outlive the test, so the user's node is removed here.
      stored.removeNode();
      greenMail.stop();
    }
  }
}
