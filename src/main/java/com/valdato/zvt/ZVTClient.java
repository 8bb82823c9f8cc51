/*
 * Drives a payment terminal through a Communicator. Each public operation builds one command APDU
 * and passes it to sendAndWait, which sends it and then hands control to responseHandler.
 * responseHandler reads replies in a loop, acknowledging intermediate ones with a completion APDU,
 * until a final reply or a failure ends the exchange. errorMessage and transactionData are shared
 * by all calls and overwritten by each exchange. pay, cancelPay, refund and abort close the
 * communicator after their exchange, while register closes it only when the exchange fails.
 */
package com.valdato.zvt;

import com.valdato.zvt.apdu.Apdu;
import com.valdato.zvt.apdu.ResponseApdu;
import com.valdato.zvt.apdu.commands.Abort;
import com.valdato.zvt.apdu.commands.Authorisation;
import com.valdato.zvt.apdu.commands.Cancellation;
import com.valdato.zvt.apdu.commands.Refund;
import com.valdato.zvt.apdu.commands.Registration;
import com.valdato.zvt.apdu.response.StatusResponse;
import com.valdato.zvt.exceptions.ZVTApduParsingException;
import com.valdato.zvt.helpers.Resultcode;
import com.valdato.zvt.helpers.TransactionData;
import com.valdato.zvt.helpers.communicator.Communicator;
import com.valdato.zvt.helpers.communicator.TCPCommunicator;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ZVTClient {
	/**
	 * Limit on consecutive UNKNOWN replies; a STATUS or OK reply resets the count, so only an
	 * unbroken run reaches it.
	 */
	private static final int MAX_UNKNOWN_RESPONSES = 3;

	/**
	 * Always six or more digits after the constructor pads it with leading zeros.
	 */
	private String password;
	private boolean isDebugMode;
	private Communicator communicator;
	/**
	 * Set to null when each exchange starts reading and replaced by every STATUS reply, so it
	 * holds the last status of the last exchange.
	 */
	private TransactionData transactionData;
	/**
	 * Never cleared before an exchange; send and receive failures, ABORT, COMPLETED, DIAL_UP,
	 * ERROR and the unknown-reply limit each overwrite it.
	 */
	private String errorMessage;

	public ZVTClient( Communicator communicator, String password, boolean isDebugMode ) {
		this.communicator = communicator;
		this.transactionData = new TransactionData();
		this.isDebugMode = isDebugMode;
		try {
			// Example: "1234" parses to 1234 and formats as "001234"; "12a" throws
			// NumberFormatException, rethrown as IllegalArgumentException.
			this.password = String.format( "%06d", Integer.parseInt( password ) );
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(
					"The password must be numeric, but was: \"" + password + "\"", e );
		}
	}

	public ZVTClient( String ip, int port, String password, boolean isDebugMode ) {
		// The TCP communicator gets the same debug flag as the client.
		this( new TCPCommunicator( ip, port, isDebugMode ), password, isDebugMode );
	}

	private boolean sendAndWait( Apdu apdu ) {
		// Printed on every call, whether or not debug mode is on.
		System.out.println( "ZVTClient::sendAndWait -> " + apdu.toString() );
		return sendAndWait( apdu.toBytes() );
	}
	
	// Returns true if an error occurred, false if the transaction completed
	private boolean sendAndWait( byte[] bytes ) {
		try {
			// A send failure returns before any read, so responseHandler never runs and
			// transactionData keeps the value from the previous exchange.
			communicator.send( bytes );
		} catch( IOException e ) {
			this.errorMessage =
					"Unable to connect to the payment terminal. Please check the IP address and port settings.\n" +
					"Also ensure that no other software or device is currently connected to the terminal.";
			System.err.println("ZVTClient::sendAndWait -> Failed to send: " + e.getMessage());
			return true;
		}

		return responseHandler();
	}

	/**
	 * Keeps reading until ABORT, COMPLETED, DIAL_UP or ERROR arrives, or until a send, receive or parse
	 * error or the unknown-response limit ends it.
	 */
	private boolean responseHandler() {
		ResponseApdu response;
		int unknownResponseCount = 0;

		// Cleared first so hasTransactionData reports only data from this exchange; it stays null
		// unless a STATUS reply arrives.
		this.transactionData = null;

		// Only a return leaves the loop; STATUS, OK, UNSUPPORTED, other types and UNKNOWN replies
		// below the limit all lead to another read.
		while( true ) {
			byte[] bytes;
			try {
				bytes = communicator.receiveBytes();
			} catch( IOException e ) {
				this.errorMessage =
						"Lost connection to the payment terminal while waiting for a response.\n" +
						"Please check the network connection and try again.";
				System.err.println("ZVTClient::responseHandler -> Failed to receive response: " + e.getMessage());
				return true;
			}
			try {
				// A parse failure ends the exchange as an error without acknowledging the reply.
				response = ResponseApdu.readReponse( bytes );
			} catch (ZVTApduParsingException e) {
				System.err.println("ZVTClient::responseHandler -> Failed to parse response: " + e.getMessage());
				this.errorMessage = "Failed to parse response from the payment terminal: " + e.getMessage();
				return true;
			}
			
			if( isDebugMode == true ) {
				System.out.println("ZVTClient::responseHandler -> Response type: "+response.getType());
				System.out.println("ZVTClient::responseHandler -> Response APDU as a hex code: "+response.toString());
			}

			switch( response.getType() ) {
				case ABORT:
					this.errorMessage = response.getMessage();
					try {
						// A failed completion send is only logged, since the result is already an
						// error.
						communicator.send( Apdu.getCompletionAPDU() );
					} catch( IOException ie ) {
						System.err.println("ZVTClient::responseHandler -> Failed to send completion after abort: " + ie.getMessage());
					}
					System.err.println("ZVTClient::responseHandler -> Transaction has been aborted");
					return true;
				// Each STATUS replaces transactionData, so with several status replies the last
				// one wins. Unlike after ABORT or COMPLETED, a failed acknowledgement here ends
				// the exchange as an error.
				case STATUS:
					unknownResponseCount = 0;
					StatusResponse status = (StatusResponse)response;
					System.out.println("ZVTClient::responseHandler -> Status: "+status.getMessage());
					this.transactionData = status.getTransactionData();
					try {
						communicator.send( Apdu.getCompletionAPDU() );
					} catch( IOException e ) {
						System.err.println("ZVTClient::responseHandler -> Failed to send completion after status: " + e.getMessage());
						this.errorMessage =
								"Lost connection to the payment terminal after receiving status. The following error occurred:\n" + e.getMessage();
						return true;
					}
					break;
				case COMPLETED:
					// errorMessage takes the completion message even on success, so
					// getErrorMessage can return text after a successful call.
					this.errorMessage = response.getMessage();
					System.out.println("ZVTClient::responseHandler -> Transaction has been successfully completed");
					try {
						// A failed completion send is only logged; the result stays a success.
						communicator.send( Apdu.getCompletionAPDU() );
					} catch( IOException ie ) {
						System.err.println("ZVTClient::responseHandler -> Failed to send completion after completed: " + ie.getMessage());
					}
					return false;
				case DIAL_UP:
					System.err.println(
							"ZVTClient::responseHandler -> Terminal requested a dial-up connection via the ECR (" +
							response.getBitmapClass() + " " + response.getInstruction() + "), which is not supported. Aborting.");
					try {
						// Answers with a negative acknowledgement carrying the ABORT result code
						// instead of a completion.
						communicator.send( Apdu.getNegativeAckAPDU( Resultcode.Code.ABORT ) );
					} catch( IOException e ) {
						System.err.println("ZVTClient::responseHandler -> Failed to send negative acknowledgement for dial-up: " + e.getMessage());
					}
					this.errorMessage =
							"The payment terminal is configured to connect to the bank via dial-up through the cash register, which is not supported.\n" +
							"Please have the terminal reconfigured to connect to the host directly over the network (TCP/IP).";
					return true;
				case ERROR:
					// Negative acknowledgement: the terminal refused the command, nothing follows.
					this.errorMessage = response.getMessage();
					System.err.println("ZVTClient::responseHandler -> The payment terminal refused the command: " + this.errorMessage);
					return true;
				case OK:
					// OK is an intermediate acknowledgement: it resets the unknown count, is
					// answered with a completion, and reading continues.
					unknownResponseCount = 0;
					try {
						communicator.send( Apdu.getCompletionAPDU() );
					} catch( IOException e ) {
						System.err.println("ZVTClient::responseHandler -> Failed to send completion: " + e.getMessage());
						this.errorMessage =
								"Lost connection to the payment terminal after receiving OK response. The following error occurred:\n" + e.getMessage();
						return true;
					}
					break;
				case UNKNOWN:
					// Example: three UNKNOWN replies in a row raise the count to 3, which meets
					// the limit and ends the exchange; UNKNOWN, STATUS, UNKNOWN, UNKNOWN only
					// reaches 2.
					unknownResponseCount++;
					System.err.println("ZVTClient::responseHandler -> Received an unknown response from the payment terminal: " + response.toString());
					if( unknownResponseCount >= MAX_UNKNOWN_RESPONSES ) {
						System.err.println("ZVTClient::responseHandler -> Too many unknown responses (" + unknownResponseCount + "), aborting. The connection to the terminal may be broken.");
						this.errorMessage =
								"The payment terminal is not responding correctly. The connection may be broken. Please restart the terminal connection.";
						return true;
					}
					break;
				case UNSUPPORTED:
					// Logged only; the unknown count is left unchanged and reading continues.
					System.err.println("ZVTClient::responseHandler -> ECR sended command is not supported by the payment terminal");
					break;
				default:
			}
	    
		}
	}

	public boolean register() {
		if( isDebugMode == true ) {
			System.out.println("ZVTClient::register -> registration started...");
		}

		Registration registration = new Registration( password, Registration.RegistrationType.RFU );

		// sendAndWait returns true on error, so the negation gives true on success.
		boolean isOk = !sendAndWait( registration );
		
		if( isOk == false ) {
			// The connection is closed only on failure; after success it stays open.
			this.communicator.close();
			return false;
		}

		if( isDebugMode == true ) {
			System.out.println("ZVTClient: registration complete; waiting for settings to apply");
		}
		
		// Give the terminal time to apply the registration settings
		try {
			TimeUnit.SECONDS.sleep( 2 );
		} catch (InterruptedException e) {
			// An interrupted wait is reported as a failed registration even though the exchange
			// itself succeeded.
			this.errorMessage = "Registration failed. Message: " + e.getMessage();
			e.printStackTrace();
			return false;
		}
		
		if( isDebugMode == true ) {
			System.out.println("ZVTClient: settings applied; registration finished");
		}
		
		return true;
	}

	public boolean pay( double amount ) {
		if (isDebugMode) {
			System.out.println("ZVTClient::pay -> amount to be paid: "+amount);
		}

		Authorisation authorisation = new Authorisation( amount );
		boolean isOk = !sendAndWait( authorisation );
		
		// Closed whatever the outcome of the exchange.
		this.communicator.close();
		
		return isOk;
	}

	public boolean cancelPay( String receiptNumber ) {
		if( isDebugMode == true ) {
			System.out.println( "ZVTClient::cancelPay -> receipt number to be canceled: " + receiptNumber );
		}

		// Besides the receipt number, cancellation also carries the padded password.
		Cancellation cancellation = new Cancellation( receiptNumber, password );
		boolean isOk = !sendAndWait( cancellation );
		
		communicator.close();
		
		return isOk; 
	}
		
	public boolean refund( double amount ) {

		if( isDebugMode == true ) {
			System.out.println( "ZVTClient::refund -> refund amount: " + amount );
		}

		Refund refund = new Refund( password, amount);
		boolean isOk = !sendAndWait( refund );
		
		communicator.close();
		
		return isOk;
	}

	public void abort() {
		
		Abort abort = new Abort();
		// The result is discarded, but errorMessage and transactionData are still updated by the
		// exchange.
		sendAndWait( abort );
		
		communicator.close();
	}

	public boolean hasTransactionData() {
		// True only when a STATUS reply arrived during the last exchange whose send succeeded, or
		// when the last send failed before reading began and data from an earlier exchange
		// remains.
		if( transactionData != null ) {
			return true;
		}
		return false;
	}
	
	public TransactionData getTransactionData() {
		return transactionData;
	}

	public String getErrorMessage() {
		// Before any message has been set, this returns an empty string instead of null.
		return errorMessage == null ? "" : errorMessage;
	}
}
