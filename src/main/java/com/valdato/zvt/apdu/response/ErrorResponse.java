package com.valdato.zvt.apdu.response;

import com.valdato.zvt.apdu.ResponseApdu;
import com.valdato.zvt.helpers.Resultcode;

/**
 * Negative acknowledgement (84 xx 00) from the terminal: the instruction byte xx is the result
 * code, and its text is the message.
 */
public class ErrorResponse extends ResponseApdu {
	public ErrorResponse(byte[] bytes) {
		super(ResponseType.ERROR, bytes);
		setFailed(true);
		setMessage(new Resultcode(getInstruction()).getResultMessage());
	}
}
