/*
 * Runs a one-shot HTTP listener on the loopback address that receives the browser redirect at the
 * end of an OAuth authorization. waitForRedirect accepts a single connection, reads only the
 * request line and parses its query string into a map. It then answers the browser with a small
 * HTML page and either returns the map or throws. The escaping and error-text helpers only shape
 * that page, and checking the state value is left to the caller.
 */
package openauth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class OpenAuthRedirectServer {
   private static final String DEFAULT_CHARSET = StandardCharsets.UTF_8.name();
   
   /**
    * Limits how long accept blocks: after 60 seconds without a connection, accept throws
    * SocketTimeoutException, an IOException, out of waitForRedirect.
    */
   private static final int TIMEOUT_IN_SECONDS = 60;
   
   
   private final int port;
   
   public OpenAuthRedirectServer(int port) {
      this.port = port;
   }

   /**
    * The ampersand is replaced first so that entities produced by later replacements are not
    * escaped again. Newlines become br tags last, so their angle brackets are not escaped. Umlauts
    * and sharp s map to named entities.
    */
   private String escapeHtml(String input) {
      if (input == null) {
         return "";
      }
      return input
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
            .replace("\u00e4", "&auml;")
            .replace("\u00f6", "&ouml;")
            .replace("\u00fc", "&uuml;")
            .replace("\u00c4", "&Auml;")
            .replace("\u00d6", "&Ouml;")
            .replace("\u00dc", "&Uuml;")
            .replace("\u00df", "&szlig;")
            .replace("\n", "<br/>");
   }
   

   /**
    * Writes a minimal response with no Content-Length header. The body ends when waitForRedirect's
    * try-with-resources closes the socket.
    */
   private void writeHttpResponse(BufferedWriter out, int httpCode, String message) throws IOException {
      String HTML_OUTPUT_TITLE = "Valdato - OAuth Redirection Handler";
      out.write("HTTP/1.1 " + httpCode + " OK\r\n");
      out.write("Content-Type: text/html; charset=" + DEFAULT_CHARSET + "\r\n");
      out.write("\r\n");
      out.write("<h1>" + escapeHtml(HTML_OUTPUT_TITLE) + "</h1>\r\n");
      out.write("<h2>" + escapeHtml(message) + "</h2>\r\n");
      out.flush();
              
   }
   
   private void writeSuccessResponse(BufferedWriter out, String message) throws IOException {
      writeHttpResponse(out, 200, message);
   }
   
   private void writeErrorResponse(BufferedWriter out, String message) throws IOException {
      writeHttpResponse(out, 400, message);
   }
   
   /**
    * Picks one of three texts. If an error parameter exists, it uses the server's error,
    * description and URI. If no code exists, it returns a missing-code message. Otherwise it lists
    * every parameter received. waitForRedirect calls it only in the first two cases.
    */
   private String buildErrorTextForQueryParameter(HashMap<String, String> queryParameters) {
      if (queryParameters.containsKey("error")) {
         String errorCode = queryParameters.getOrDefault("error", "Unknown Error Code");
         String errorDescription = queryParameters.getOrDefault("error_description", "");
         String errorURI = queryParameters.getOrDefault("error_uri", "");
         
         return "Fehler bei der Autorisierung:\n" + errorCode +
                (errorDescription.isEmpty() ? "" : "\n" + errorDescription) +
                (errorURI.isEmpty() ? "" : "\nWeitere Informationen: " + errorURI);
      } else if (!queryParameters.containsKey("code")) {
         return "Fehler: Die Daten wurden empfangen, aber enthalten keinen Access Code.";
      } else {
         StringBuilder parametersText = new StringBuilder();
         for (Map.Entry<String, String> queryParameter : queryParameters.entrySet()) {
            String key = queryParameter.getKey();
            String value = queryParameter.getValue();
            parametersText.append(
                  "Parameter " + key + ": " +value
                  ).append("\n");
         }
         
         return "Unbekannter Fehler - die empfangenen Daten konnten nicht verarbeitet werden.\n"
               + "Die folgenden Parameter wurden empfangen:\n\n"
               + parametersText;
      }
   }

   /**
    * Takes the second space-separated token of a request line such as "GET
    * /oauth?code=xyz&state=123 HTTP/1.1". It splits the query on & and then on the first =, so
    * "code=xyz&state=123" gives code to xyz and state to 123. A parameter without = maps to an
    * empty value, a repeated key keeps its last value, and only values are URL-decoded.
    */
   private HashMap<String, String> extractQueryParams(String requestLine) throws UnsupportedEncodingException {
      HashMap<String, String> paramsMap = new HashMap<>();
      String[] parts = requestLine.split(" ");
      if (parts.length < 2) {
         return paramsMap;
      }
      String url = parts[1]; // /oauth?code=xyz&state=123
      int idx = url.indexOf('?');
      if (idx == -1) {
         return paramsMap;
      }
      String query = url.substring(idx + 1);
      String[] params = query.split("&");
      for (String param : params) {
         String[] kv = param.split("=", 2);
         String key = kv[0];
         String value = URLDecoder.decode(kv.length > 1 ? kv[1] : "", DEFAULT_CHARSET);
         paramsMap.put(key, value);
      }
      return paramsMap;
   }

   
   public HashMap<String, String> waitForRedirect() throws IOException {
      try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
          server.setSoTimeout(TIMEOUT_IN_SECONDS * 1000); 
         System.out.println("OpenAuthRedirectServer::waitForRedirect -> Redirect server started and waiting for user redirection");
         try (Socket socket = server.accept();
               BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
               BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), DEFAULT_CHARSET))) {
            System.out.println("OpenAuthRedirectServer::waitForRedirect -> User has been redirected.");
            String requestLine = in.readLine();
            HashMap<String, String> queryParameters = extractQueryParams(requestLine);
            
            // The browser gets the error page before the exception is thrown, so the user sees why
            // authorization failed while the caller receives the same text in the exception.
            if(queryParameters.containsKey("error") || !queryParameters.containsKey("code")) {
               writeErrorResponse(out, buildErrorTextForQueryParameter(queryParameters));
               // Authorization failed or was rejected, or no code was received
               throw new IllegalArgumentException(buildErrorTextForQueryParameter(queryParameters));
            }
            writeSuccessResponse(out, "Die Daten wurden erfolgreich empfangen. Sie k\u00f6nnen diesen Tab schliessen und zu valdato zur\u00fcckkehren.");
            return queryParameters;
         }
      }
   }
   
  
}
