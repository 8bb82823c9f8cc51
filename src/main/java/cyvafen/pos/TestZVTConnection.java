/*
 * Tests a ZVT payment terminal in two steps, using an argument of the form
 * ip;port;password;amount. First a plain socket connect and close checks that the host is
 * reachable. Only then is a ZVTClient created, registered if the options ask for it, and told to
 * pay the amount. Every outcome is written with setResult; only the path on which no step failed
 * leaves an empty string.
 */
package cyvafen.pos;

import com.valdato.zvt.ZVTClient;

import java.net.InetSocketAddress;
import java.net.Socket;

import zenderen.Gui;

import cyvafen.PduiWorkPacket;

public class TestZVTConnection extends PduiWorkPacket {

    /**
     * Multiplied by 1000 in runZvtTest, since Socket.connect expects milliseconds: 10 gives 10000
     * ms.
     */
    private static final int TIMEOUT_IN_SECONDS = 10;
    private static final String ARGUMENT_DELIMITER = ";";

    @Override
    public void run() {
        // String.split drops trailing empty fields, so "host;20007;pw;" yields three elements and
        // fails the count check. Fields after the fourth are ignored, and a password that contains
        // ';' shifts the fields after it.
        String[] arguments = getArgument().toString().split(ARGUMENT_DELIMITER);
        
        // Check if the expected number of arguments are present
        if (arguments.length < 4) {
            setResult("Invalid arguments. Expected format: <ip>" + ARGUMENT_DELIMITER + "<port>" + ARGUMENT_DELIMITER + "<password>" + ARGUMENT_DELIMITER + "<amount>.");
            return;
        }

        String ip = arguments[0];
        String password = arguments[2];

        int port;
        try {
            // For example "20007" parses to port 20007. Non-numeric text ends the run with a
            // message naming the bad value.
            port = Integer.parseInt(arguments[1]);
        } catch (NumberFormatException e) {
            setResult("Invalid port number: " + arguments[1] + ".");
            return;
        }

        double amount;
        try {
            // Parsed with Double.parseDouble, so "1.50" gives 1.5 and a decimal comma such as
            // "1,50" is rejected.
            amount = Double.parseDouble(arguments[3]);
        } catch (NumberFormatException e) {
            setResult("Invalid amount: " + arguments[3] + ".");
            return;
        }

        try {
            // Catching Throwable rather than Exception means errors thrown inside the ZVT library
            // are also turned into a result instead of leaving run().
            runZvtTest(ip, port, password, amount);
        } catch (Throwable t) {
            setResult("Unexpected error while testing the connection to the ZVT terminal: " + t.getMessage());
            System.err.println("Unexpected error while testing the connection to the ZVT terminal:");
            t.printStackTrace();
        }
    }

    /**
     * Each step sets its own result and returns on failure, so a failed socket test never creates
     * a ZVTClient.
     */
    private void runZvtTest(String ip, int port, String password, double amount) {
        // Connect and disconnect test
        try {
            System.out.println("Attempting to connect to " + ip + ":" + port);
            // This plain socket is separate from the ZVTClient's own connection and is closed
            // right away; it only proves that the port accepts connections.
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_IN_SECONDS * 1000);
            System.out.println("Successfully connected to " + ip + ":" + port + ".");
            socket.close();
            System.out.println("Successfully disconnected from " + ip + ":" + port + ".");
        } catch (Exception e) {
            setResult("Failed to connect to or disconnect from " + ip + ":" + port + ".");
            System.out.println("Connection to " + ip + ":" + port + " failed. Exception details:");
            e.printStackTrace();
            return;
        }

        // Transmit the amount to the terminal and check for error
        try {
            System.out.println("Attempting to display amount: " + amount + ".");
            ZVTClient zvtClient = getZVTClient(ip, port, password);
            // A failed registration has left its error message; the amount is then not sent.
            if (zvtClient.getErrorMessage().isEmpty()) {
                zvtClient.pay(amount);
            }

            // Read again after pay, so an error left either by the registration or by the payment
            // leads here.
            String errorMessage = zvtClient.getErrorMessage();
            if (!errorMessage.isEmpty()) {
                setResult("The ZVT terminal is reachable, but the amount could not be transferred. Error: " + errorMessage);
                return;
            }

            // The empty result is what the caller receives when both the reachability test and the
            // payment succeeded.
            setResult("");
            System.out.println("Amount transferred successfully to the terminal.");
        } catch (Exception e) {
            setResult("Failed to connect to " + ip + ":" + port + " using the ZVT-Library. Error: " + e.getMessage());
            System.err.println("Failed to connect to " + ip + ":" + port + " using the ZVT library. Error: " + e.getMessage());
            e.printStackTrace();
            return;
        }
    }

    private ZVTClient getZVTClient(String ip, int port, String password) {
        ZVTClient zvt = new ZVTClient(ip, port, password, true);
        // Registration runs only when enableZVTRegistration is set in the global options;
        // otherwise the client is returned without registering.
        if (Gui.getOptions().enableZVTRegistration) {
            zvt.register();
        }
        return zvt;
    }
}
