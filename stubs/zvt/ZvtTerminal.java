// Stand-in for a ZVT payment terminal (PT) on TCP, for trying and testing the ZVT client
// (com.valdato.zvt) and the work packet cyvafen.pos.TestZVTConnection without a device.
// JDK only: java stubs/zvt/ZvtTerminal.java <port> <password>
//
// Listens on 127.0.0.1 and serves one connection after the other. It reads one APDU, answers
// 80 00 00, and then sends its APDUs one at a time, each time waiting for the cash register's
// 80 00 00. The extra 80 00 00 with which an ECR may acknowledge the terminal's own 80 00 00 is
// absorbed. Handled: registration (06 00), authorisation (06 01), reversal (06 30), refund (06 31),
// abort (06 B0 -> 06 1E 6C). A wrong password gets 06 1E 83, an unknown receipt 06 1E B5, a receipt
// reversed before 06 1E B4; any other command 84 83 00. Each APDU in and out is printed.
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class ZvtTerminal {
  private static final String TERMINAL_ID = "52500001";
  private static final HexFormat HEX = HexFormat.of().withUpperCase();

  private final String password;
  private int trace;
  private int receipt;
  /** Receipt number -> amount in cents of payments not reversed yet; reversed ones map to -1. */
  private final Map<Integer, Long> payments = new HashMap<>();

  private Socket socket;
  private DataInputStream in;
  private OutputStream out;

  private ZvtTerminal(String password) {
    this.password = password;
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2 || !args[0].matches("\\d+") || !args[1].matches("\\d{1,6}")) {
      System.err.println("usage: java stubs/zvt/ZvtTerminal.java <port> <password (up to 6 digits)>");
      System.exit(2);
    }
    ZvtTerminal terminal = new ZvtTerminal(String.format("%06d", Integer.parseInt(args[1])));
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
      System.out.println("ZVT terminal stand-in listening on 127.0.0.1:" + args[0]);
      while (true) {
        try (Socket socket = server.accept()) {
          System.out.println("ECR connected");
          terminal.serve(socket);
        } catch (IOException | RuntimeException e) {
          System.out.println("connection failed: " + e);
        }
        System.out.println("ECR disconnected");
      }
    }
  }

  private void serve(Socket socket) throws IOException {
    this.socket = socket;
    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    out = socket.getOutputStream();
    byte[] apdu;
    while ((apdu = read(0)) != null) {
      String command = HEX.formatHex(apdu, 0, 2);
      String data = HEX.formatHex(apdu, 3, apdu.length);
      switch (command) {
        case "8000" -> { } // a stray acknowledgement
        case "0600" -> {
          if (passwordOk(data)) {
            acknowledge();
            sendAndWait("060F00");
          }
        }
        case "0601" -> {
          acknowledge();
          long cents = Long.parseLong(data.substring(2, 14));
          payments.put(book(cents), cents);
          sendAndWait("060F00");
        }
        case "0630" -> {
          if (passwordOk(data)) {
            acknowledge();
            Long cents = payments.get(Integer.parseInt(data.substring(8, 12)));
            if (cents == null || cents < 0) {
              sendAndWait("061E01" + (cents == null ? "B5" : "B4"));
            } else {
              payments.put(Integer.parseInt(data.substring(8, 12)), -1L);
              book(cents);
              sendAndWait("060F00");
            }
          }
        }
        case "0631" -> {
          if (passwordOk(data)) {
            acknowledge();
            book(Long.parseLong(data.substring(8, 20)));
            sendAndWait("060F00");
          }
        }
        case "06B0" -> {
          acknowledge();
          sendAndWait("061E016C");
        }
        default -> send("848300");
      }
    }
  }

  /** Sends the status of a booking with new trace and receipt numbers; returns the receipt number. */
  private int book(long cents) throws IOException {
    trace = trace % 999999 + 1;
    receipt = receipt % 9999 + 1;
    LocalDateTime now = LocalDateTime.now();
    String fields = "2700" + "04" + String.format("%012d", cents) + "0B" + String.format("%06d", trace)
        + "0C" + now.format(DateTimeFormatter.ofPattern("HHmmss")) + "0D" + now.format(DateTimeFormatter.ofPattern("MMdd"))
        + "29" + TERMINAL_ID + "87" + String.format("%04d", receipt) + "4909788A05"
        + "8B" + var("Girocard", 2) + "3C" + var("Zahlung erfolgt", 3);
    sendAndWait("040F" + String.format("%02X", fields.length() / 2) + fields);
    return receipt;
  }

  /** LLVAR (digits = 2) or LLLVAR (3): the length as bytes Fx, then the text. */
  private static String var(String text, int digits) {
    StringBuilder length = new StringBuilder();
    for (char c : String.format("%0" + digits + "d", text.length()).toCharArray()) {
      length.append('F').append(c);
    }
    return length + HEX.formatHex(text.getBytes(StandardCharsets.US_ASCII));
  }

  private boolean passwordOk(String data) throws IOException {
    if (data.startsWith(password)) {
      return true;
    }
    acknowledge();
    sendAndWait("061E0183");
    return false;
  }

  /** Acknowledges a command, then absorbs an ECR's acknowledgement of that acknowledgement. */
  private void acknowledge() throws IOException {
    send("800000");
    byte[] extra = read(1000);
    if (extra != null && !HEX.formatHex(extra).equals("800000")) {
      System.out.println("   unexpected, ignored");
    }
  }

  private void sendAndWait(String apdu) throws IOException {
    send(apdu);
    byte[] ack = read(0);
    if (ack == null) {
      throw new EOFException("ECR closed the connection instead of acknowledging");
    }
    if (!HEX.formatHex(ack).equals("800000")) {
      System.out.println("   expected 80 00 00, ignored");
    }
  }

  private void send(String apdu) throws IOException {
    out.write(HEX.parseHex(apdu));
    out.flush();
    System.out.println("PT  -> ECR " + spaced(HEX.parseHex(apdu)));
  }

  /** Reads one APDU; null at the end of the connection or when timeoutMs (0 = none) passes. */
  private byte[] read(int timeoutMs) throws IOException {
    socket.setSoTimeout(timeoutMs);
    int first;
    try {
      first = in.read();
    } catch (SocketTimeoutException e) {
      return null;
    } finally {
      socket.setSoTimeout(0);
    }
    if (first < 0) {
      return null;
    }
    byte[] header = {(byte) first, in.readByte(), in.readByte()};
    byte[] apdu = new byte[3 + (header[2] & 0xFF)];
    System.arraycopy(header, 0, apdu, 0, 3);
    in.readFully(apdu, 3, apdu.length - 3);
    System.out.println("ECR -> PT  " + spaced(apdu));
    return apdu;
  }

  private static String spaced(byte[] bytes) {
    return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
  }
}
