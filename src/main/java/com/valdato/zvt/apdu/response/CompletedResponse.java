package com.valdato.zvt.apdu.response;

import com.valdato.zvt.apdu.ResponseApdu;

// SKELETON
public class CompletedResponse extends ResponseApdu {
	public CompletedResponse(byte[] bytes) { super(ResponseType.UNKNOWN, bytes); }
}
