package com.valdato.zvt.apdu.response;

import com.valdato.zvt.apdu.ResponseApdu;

/**
 * Completion (06 0F) from the terminal. The message is empty, which callers read as success.
 */
public class CompletedResponse extends ResponseApdu {
	public CompletedResponse(byte[] bytes) {
		super(ResponseType.COMPLETED, bytes);
		setMessage("");
	}
}
