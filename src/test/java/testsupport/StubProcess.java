package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a stand-in from stubs/ as its own process (for example "stubs/zvt/ZvtTerminal.java" with
 * its arguments), waits until it accepts connections on its port, and ends it on close.
 */
public final class StubProcess implements AutoCloseable {
  private final Process process;
  private final File log;

  private StubProcess(Process process, File log) {
    this.process = process;
    this.log = log;
  }

  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Runs a single-file Java program from stubs/ and waits for its port. */
  public static StubProcess startJava(int port, String source, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", source));
    command.addAll(List.of(args));
    File log = File.createTempFile("stub", ".log");
    log.deleteOnExit();
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    StubProcess stub = new StubProcess(process, log);
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      try (Socket probe = new Socket("127.0.0.1", port)) {
        return stub;
      } catch (IOException notYet) {
        if (!process.isAlive()) {
          break;
        }
      }
    }
    stub.close();
    throw new IllegalStateException(source + " did not start:\n" + stub.output());
  }

  /** What the stand-in printed so far. */
  public String output() throws IOException {
    return Files.readString(log.toPath());
  }

  @Override
  public void close() {
    process.destroy();
  }
}
