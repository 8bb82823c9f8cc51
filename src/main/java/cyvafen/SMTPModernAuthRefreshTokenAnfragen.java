/*
 * Builds an SMTPModernAuthHandler from the provider, client ID, client secret and server port held
 * in the global options, asks it for a new refresh token and stores its answer as the result; any
 * exception becomes a German error text instead.
 */
package cyvafen;

import openauth.SMTPModernAuthHandler;

import zenderen.Gui;
import zenderen.PduiOptions;

public class SMTPModernAuthRefreshTokenAnfragen extends PduiWorkPacket {
	
  @Override
  public void run() {	    
	    try {
	      PduiOptions options = Gui.getOptions();
	      SMTPModernAuthHandler smtpModernAuthHandler = new SMTPModernAuthHandler("Einfache Refresh-Token-Anfrage", 
	          options.smtpModernAuthProvider, 
	          options.smtpModernAuthClientId, 
	          options.smtpModernAuthClientSecret, 
	          options.smtpModernAuthServerPort);
	      setResult(smtpModernAuthHandler.requestNewRefreshToken()); 

	    } catch (Exception e) {
	      e.printStackTrace();
	      setResult("Fehlermeldung:\n" + e.getMessage());
	    } 		
	  }
}
