package com.valdato.zvt.apdu.response;

import com.valdato.zvt.apdu.ResponseApdu;

// SKELETON
public class AbortResponse extends ResponseApdu {
	public AbortResponse(byte[] bytes) { super(ResponseType.UNKNOWN, bytes); }
}
