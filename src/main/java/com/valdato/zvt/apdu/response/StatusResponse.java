package com.valdato.zvt.apdu.response;

import com.valdato.zvt.apdu.ResponseApdu;
import com.valdato.zvt.exceptions.ZVTApduParsingException;
import com.valdato.zvt.helpers.TransactionData;

// SKELETON
public class StatusResponse extends ResponseApdu {
	public StatusResponse(byte[] bytes) throws ZVTApduParsingException { super(ResponseType.STATUS, bytes); }
	public TransactionData getTransactionData() { throw new UnsupportedOperationException(); }
}
