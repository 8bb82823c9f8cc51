package com.valdato.zvt.apdu.response;

import com.valdato.zvt.apdu.ResponseApdu;

// SKELETON
public class ErrorResponse extends ResponseApdu {
	public ErrorResponse(byte[] bytes) { super(ResponseType.UNKNOWN, bytes); }
}
