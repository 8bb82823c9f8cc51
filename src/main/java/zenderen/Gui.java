package zenderen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import cyvafen.PduiWorkPacket;

import zenderen.streams.PduiRepgenStream;

/**
 * Das Frontend, das vom Backend gesteuert wird. Hier spielt die Kommandozeile die Rolle des
 * Backends:
 * <pre>
 *   zenderen.Gui workpacket &lt;Klasse&gt; &lt;Argument&gt;
 *   zenderen.Gui repgen &lt;design.rgd&gt; &lt;Datendatei&gt; [OPTION=Wert ...]
 * </pre>
 */
public class Gui {
  private static PduiOptions myOptions;
  private static final Set<Object> myEventLoops = new HashSet<>();

  /**
   * Die Optionen, einmal geladen aus der Datei der Systemeigenschaft "pdui.options"
   * (voreingestellt "pdui.properties" im Arbeitsverzeichnis).
   */
  public static synchronized PduiOptions getOptions() {
    if (myOptions == null) {
      myOptions = PduiOptions.load(System.getProperty("pdui.options", "pdui.properties"));
    }
    return myOptions;
  }

  public static void addEventLoop(Object eventLoop) {
    synchronized (myEventLoops) {
      myEventLoops.add(eventLoop);
    }
  }

  public static void removeEventLoop(Object eventLoop) {
    synchronized (myEventLoops) {
      myEventLoops.remove(eventLoop);
      myEventLoops.notifyAll();
    }
  }

  /**
   * Wartet, bis alle angemeldeten Event-Loops (z.B. das Vorschaufenster) wieder abgemeldet sind.
   */
  private static void waitForEventLoops() throws InterruptedException {
    synchronized (myEventLoops) {
      while (!myEventLoops.isEmpty()) {
        myEventLoops.wait();
      }
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length >= 2 && args[0].equals("workpacket")) {
      PduiWorkPacket packet = (PduiWorkPacket) Class.forName(args[1]).getDeclaredConstructor().newInstance();
      packet.setArgument(args.length > 2 ? args[2] : "");
      packet.run();
      System.out.println(packet.getResult());
    } else if (args.length >= 3 && args[0].equals("repgen")) {
      PduiRepgenStream stream = new PduiRepgenStream(Files.readAllBytes(Path.of(args[1])), new Gui());
      for (String line : Files.readAllLines(Path.of(args[2]), StandardCharsets.UTF_8)) {
        stream.print(line + "\n");
      }
      for (int inx = 3; inx < args.length; inx++) {
        String[] option = args[inx].split("=", 2);
        stream.setOption(option[0], option.length > 1 ? option[1] : "");
      }
      stream.execute();
      waitForEventLoops();
    } else {
      System.err.println("Aufruf: zenderen.Gui workpacket <Klasse> <Argument>\n"
          + "       zenderen.Gui repgen <design.rgd> <Datendatei> [OPTION=Wert ...]");
      System.exit(2);
    }
    System.exit(0);
  }
}
