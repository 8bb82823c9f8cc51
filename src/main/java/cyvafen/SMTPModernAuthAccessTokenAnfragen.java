package cyvafen;

import openauth.OpenAuthClientFactory;

import zenderen.Gui;

// Über das Workpackage wird beim Anbieter ein neuer Access-Token angefragt. Das Argument enthält
// Client-ID, Client-Secret und Refresh-Token, jeweils durch ':' getrennt.
public class SMTPModernAuthAccessTokenAnfragen extends PduiWorkPacket {
	
  @Override
  public void run() {	    
	    
	    try {
	      Gui.getOptions();
	      // The argument must be "clientId:clientSecret:refreshToken". With fewer than three parts
	      // the split throws, and the error text becomes the result.
	      String argumente = getArgument().toString();
	      String provider = "microsoft"; //Anbieter ist fest auf Microsoft gesetzt
	      String clientId = argumente.split(":")[0]; //erstes Element des Array entspricht der ClientID
	      String clientSecret = argumente.split(":")[1]; //zweites Element entspricht dem Clientsecret
	      String refreshToken = argumente.split(":")[2]; //drittes Element entspricht dem Refresh-Token

	      // Anfrage an die Open Auth-Client Factory, um einen neuen Access-Token zu erhalten. 
	      String accesstoken = OpenAuthClientFactory.getNewAccesstoken(provider, clientId, clientSecret, refreshToken);
	      setResult(accesstoken); 

	    } catch (Exception e) {
	      e.printStackTrace();
	      // Failures come back as result text with this prefix instead of an exception.
	      setResult("Fehlermeldung:\n" + e.getMessage());
	    } 		
	  }
 

}
