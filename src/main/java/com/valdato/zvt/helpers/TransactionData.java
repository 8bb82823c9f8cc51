/*
 * Holds the fields that StatusResponse decodes from a status information; its store and parseTlv
 * methods call the setters as each BMP is parsed, and callers read the getters or toString
 * afterwards. A field stays null until its BMP arrives, and a BMP seen twice keeps only its last
 * value. The TLV map is created with the object and filled in the order the tags were parsed.
 */
package com.valdato.zvt.helpers;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data of a status information (04 0F). Numbers are kept as their BCD digits (e.g. receipt
 * number "4178", trace number "010753"); a field the status did not carry is null.
 */
public class TransactionData {
	/**
	 * The hex digits of BMP 27; StatusResponse turns them into its message text, and the field
	 * stays null when the status had no BMP 27.
	 */
	private String resultCode;
	/**
	 * BMP 04 read as a decimal number with the point moved two places left, e.g. digits
	 * "000000001250" give 12.50.
	 */
	private BigDecimal amount;
	private String traceNumber;
	/**
	 * BMP 0C digits split into pairs, e.g. "143005" gives "14:30:05".
	 */
	private String time;
	private String date;
	private String terminalId;
	/**
	 * The BCD digits of BMP 22 with the trailing F padding removed, e.g. "4711F" becomes "4711".
	 */
	private String pan;
	private String cardSequenceNumber;
	private String receiptNumber;
	private String turnoverNumber;
	/**
	 * BMP 3B decoded as code page 437 text with every NUL character removed.
	 */
	private String aid;
	private String paymentType;
	/**
	 * BMP 0E arrives as YYMM and is stored swapped, e.g. "2612" becomes "12/26".
	 */
	private String expiryDate;
	/**
	 * The unsigned value of the single byte of BMP 8A, from 0 to 255.
	 */
	private Integer cardType;
	private String cardName;
	private String additionalText;
	private String currency;
	/**
	 * The entries of the TLV container (BMP 06): tag -> value, both as hex.
	 */
	private final Map<String, String> tlv = new LinkedHashMap<>();
	
	public String getResultCode() { return resultCode; }
	public void setResultCode(String resultCode) { this.resultCode = resultCode; }
	
	public BigDecimal getAmount() { return amount; }
	public void setAmount(BigDecimal amount) { this.amount = amount; }
	
	public String getTraceNumber() { return traceNumber; }
	public void setTraceNumber(String traceNumber) { this.traceNumber = traceNumber; }
	
	/** HH:MM:SS */
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	
	/** MM-DD */
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	
	public String getTerminalId() { return terminalId; }
	public void setTerminalId(String terminalId) { this.terminalId = terminalId; }
	
	public String getPan() { return pan; }
	public void setPan(String pan) { this.pan = pan; }
	
	public String getCardSequenceNumber() { return cardSequenceNumber; }
	public void setCardSequenceNumber(String cardSequenceNumber) { this.cardSequenceNumber = cardSequenceNumber; }
	
	public String getReceiptNumber() { return receiptNumber; }
	public void setReceiptNumber(String receiptNumber) { this.receiptNumber = receiptNumber; }
	
	public String getTurnoverNumber() { return turnoverNumber; }
	public void setTurnoverNumber(String turnoverNumber) { this.turnoverNumber = turnoverNumber; }
	
	public String getAid() { return aid; }
	public void setAid(String aid) { this.aid = aid; }
	
	/** The payment type byte as hex. */
	public String getPaymentType() { return paymentType; }
	public void setPaymentType(String paymentType) { this.paymentType = paymentType; }
	
	/** MM/YY */
	public String getExpiryDate() { return expiryDate; }
	public void setExpiryDate(String expiryDate) { this.expiryDate = expiryDate; }
	
	public Integer getCardType() { return cardType; }
	public void setCardType(Integer cardType) { this.cardType = cardType; }
	
	public String getCardName() { return cardName; }
	public void setCardName(String cardName) { this.cardName = cardName; }
	
	public String getAdditionalText() { return additionalText; }
	public void setAdditionalText(String additionalText) { this.additionalText = additionalText; }
	
	public String getCurrency() { return currency; }
	public void setCurrency(String currency) { this.currency = currency; }
	
	/**
	 * Returns the map itself, not a copy. If a tag appears again, its value is replaced but the
	 * tag keeps its first place in the iteration order.
	 */
	public Map<String, String> getTlv() { return tlv; }
	
	/**
	 * One line "name: value" for each field the status carried.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, "Result code", resultCode);
		// toPlainString writes the amount without an exponent, e.g. "12.50".
		append(sb, "Amount", amount == null ? null : amount.toPlainString());
		append(sb, "Currency", currency);
		append(sb, "Trace number", traceNumber);
		append(sb, "Date", date);
		append(sb, "Time", time);
		append(sb, "Terminal ID", terminalId);
		append(sb, "PAN", pan);
		append(sb, "Card sequence number", cardSequenceNumber);
		append(sb, "Expiry date", expiryDate);
		append(sb, "Receipt number", receiptNumber);
		append(sb, "Turnover number", turnoverNumber);
		append(sb, "AID", aid);
		append(sb, "Payment type", paymentType);
		append(sb, "Card type", cardType == null ? null : cardType.toString());
		append(sb, "Card name", cardName);
		append(sb, "Additional text", additionalText);
		// TLV entries come after all other fields, one line per tag, in the order they were
		// parsed.
		tlv.forEach((tag, value) -> append(sb, "TLV " + tag, value));
		return sb.toString();
	}
	
	private static void append(StringBuilder sb, String name, String value) {
		// Only null is skipped, so an empty string still gives a line with the name and an empty
		// value.
		if (value != null) {
			sb.append(name).append(": ").append(value).append('\n');
		}
	}
}
