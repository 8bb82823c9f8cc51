package com.valdato.zvt.apdu.response;

import com.valdato.zvt.apdu.ResponseApdu;
import com.valdato.zvt.helpers.Resultcode;
import com.valdato.zvt.helpers.hexConverters.ByteConverter;

/**
 * Abort (06 1E) from the terminal. The first data byte is the result code; its text is the
 * message.
 */
public class AbortResponse extends ResponseApdu {
	public AbortResponse(byte[] bytes) {
		super(ResponseType.ABORT, bytes);
		setFailed(true);
		// Read from the raw bytes, because getHEXData drops a trailing result code 00.
		String code = bytes.length > 3 ? ByteConverter.bytesToHex(bytes)[3] : null;
		setMessage(new Resultcode(code).getResultMessage());
	}
}
