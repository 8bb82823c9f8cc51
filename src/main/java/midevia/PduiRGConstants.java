/*
 * Holds shared constants: run keywords, object and page type codes, text alignment and style
 * flags, editing modes, file extensions and mail field keys. Two helpers add custom cursors and
 * German display names for page types.
 */
package midevia;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

public final class PduiRGConstants {

	// keywords for automatic starts and email addresses
	public static final String FGLKW_PREVIEW = "PREVIEW";
	/**
	 * Upper-case keywords are written as literal uppercase words, except two entries below that
	 * contain regular expression syntax.
	 */
	public static final String FGLKW_DIRECTPRINT = "DIRECTPRINT";
	public static final String FGLKW_SEND_WITH_OUTLOOK = "SENDWITHOUTLOOK";
	public static final String FGLKW_SEND_MAIL = "SENDMAIL";
	/**
	 * Holds regex syntax: as a pattern it matches both EMAILRECIPIENT and EMAILRECEIPIENT, but
	 * compared literally it matches neither spelling.
	 */
	public static final String FGLKW_EMAILRECIPIENT = "EMAILREC[EI]PIENT";
	public static final String FGLKW_EMAILSUBJECT = "EMAILSUBJECT";
	public static final String FGLKW_EMAILTEXT = "EMAILTEXT";
	/**
	 * The optional E means that, as a pattern, it matches ATTACHMENTNAME and ATTACHEMENTNAME.
	 */
	public static final String FGLKW_ATTACHMENTNAME = "ATTACHE?MENTNAME";
	public static final String FGLKW_USEPRINTER = "USEPRINTER";
	public static final String FGLKW_CREATE_PDF = "CREATEPDF";
	public static final String FGLKW_MAIL_DIRECT = "AUTOMAILDIRECTMAIL";
	public static final String FGLKW_EMAIL_MODERN_AUTH_REFRESH_TOKEN = "MODERNAUTHREFRESHTOKEN";

	/**
	 * Lower-case keywords, mostly for automatic mail: recipients, subject, body, attachments and
	 * server credentials.
	 */
	public static final String FGLKW_DATASET = "dataset";
	public static final String FGLKW_NEWLABEL = "newlabel";
	public static final String FGLKW_COPIESTOPRINT = "copiestoprint";
	public static final String FGLKW_MAIL_ADDRESS = "automailaddress";
	public static final String FGLKW_MAIL_ADDRESS_CC = "automailaddress_cc";
	public static final String FGLKW_MAIL_ADDRESS_BCC = "automailaddress_bcc";
	public static final String FGLKW_MAIL_SUBJECT = "automailsubject";
	public static final String FGLKW_MAIL_BODY = "automailbody";
	public static final String FGLKW_MAIL_ATTACHMENT_NAME = "automailattachmentname";
	public static final String FGLKW_MAIL_ADDITIONAL_ATTACHMENTS = "automailadditionalattachments";
	public static final String FGLKW_MAIL_GROUP = "automailgroup";
	public static final String FGLKW_MAIL_USER = "automailuser";
	public static final String FGLKW_MAIL_PASSWORD = "automailpassword";
	public static final String FGLKW_MAIL_SERVER = "automailserver";
	public static final String FGLKW_MAIL_SENDER = "automailsender";
	public static final String FGLKW_MAIL_NO_PDF = "automailnopdf";
	public static final String FGLKW_MAIL_MODERN_AUTH_TOKEN = "automailmodernauthtoken";

	public static final String FGLKW_PAGE_NUMBER_RESET = "pagenumberreset";

	// Definitions of OBJECTTYPES
	public static final int OBJECTTYPE_MARK = -1;
	/**
	 * The codes are sparse and include negatives (mark -1, cell -2), so test against these
	 * constants rather than ranges or ordering.
	 */
	public static final int OBJECTTYPE_CELL = -2;
	public static final int OBJECTTYPE_AREA = 0;
	public static final int OBJECTTYPE_PAGE = 1;
	public static final int OBJECTTYPE_TEXT = 10;
	public static final int OBJECTTYPE_RECT = 20;
	public static final int OBJECTTYPE_LINE = 21;
	public static final int OBJECTTYPE_IMAG = 40;
	public static final int OBJECTTYPE_BARC = 50;
	public static final int OBJECTTYPE_CHART = 60;
	public static final int OBJECTTYPE_TABL = 100;
	public static final int OBJECTTYPE_TABR = 101;
	public static final int OBJECTTYPE_DOCU = 1000;
	public static final int OBJECTTYPE_PROP = 9999;

	// Pagetypes
	public static final int PAGETYPE_DEFAULT = 0;
	public static final int PAGETYPE_ODD = 1;
	public static final int PAGETYPE_EVEN = 2;
	public static final int PAGETYPE_FIRST = 3;
	public static final int PAGETYPE_LAST = 4;
	public static final int PAGETYPE_MODULO = 5;
	public static final int PAGETYPE_FIRSTANDLAST = 6;
	public static final int PAGETYPE_LIST = 100;
	public static final int PAGETYPE_LABEL = 200;

	/**
	 * This is the list order of the nine page types, not numeric order: FIRSTANDLAST (6) comes
	 * before MODULO (5). It holds each PAGETYPE constant once.
	 */
	public final static int[] PAGETYPES = new int[] { PAGETYPE_DEFAULT, PAGETYPE_ODD, PAGETYPE_EVEN, PAGETYPE_FIRST,
			PAGETYPE_LAST, PAGETYPE_FIRSTANDLAST, PAGETYPE_MODULO, PAGETYPE_LIST, PAGETYPE_LABEL };

	// Definitions of TEXTBLOCK
	public static final int TEXTBLOCK_LEFT = 0;
	public static final int TEXTBLOCK_RIGHT = 1;
	public static final int TEXTBLOCK_CENTER = 2;
	public static final int TEXTBLOCK_BLOCK = 3;
	public static final int TEXTBLOCK_UNDEFINED = 4;
	public static final int TEXTBLOCK_BLOCK_ALL = 5;

	/**
	 * The styles are powers of two and can be combined with bitwise OR, e.g. BOLD | ITALIC = 6.
	 * PLAIN is 1, not 0, so it is a bit as well.
	 */
	public static final int TEXTSTYLE_PLAIN = 1;
	public static final int TEXTSTYLE_BOLD = 2;
	public static final int TEXTSTYLE_ITALIC = 4;
	public static final int TEXTSTYLE_UNDERLINE = 8;

	// Modes for the edit mode
	public static final int EDITMODE_OFF = 0;
	/**
	 * Each mode is one more than the one before, from OFF 0 to TABLE_V 11. Inserting a mode in the
	 * middle shifts every later value.
	 */
	public static final int EDITMODE_MOVE = EDITMODE_OFF + 1;
	public static final int EDITMODE_SIZE_E = EDITMODE_MOVE + 1;
	public static final int EDITMODE_SIZE_W = EDITMODE_SIZE_E + 1;
	public static final int EDITMODE_SIZE_N = EDITMODE_SIZE_W + 1;
	public static final int EDITMODE_SIZE_S = EDITMODE_SIZE_N + 1;
	public static final int EDITMODE_SIZE_NE = EDITMODE_SIZE_S + 1;
	public static final int EDITMODE_SIZE_NW = EDITMODE_SIZE_NE + 1;
	public static final int EDITMODE_SIZE_SE = EDITMODE_SIZE_NW + 1;
	public static final int EDITMODE_SIZE_SW = EDITMODE_SIZE_SE + 1;
	public static final int EDITMODE_TABLE_H = EDITMODE_SIZE_SW + 1;
	public static final int EDITMODE_TABLE_V = EDITMODE_TABLE_H + 1;

	public static final int POSITION_C = 0;
	public static final int POSITION_NW = 1;
	public static final int POSITION_NE = 2;
	public static final int POSITION_SW = 3;
	public static final int POSITION_SE = 4;

	public static final String RGDESIGN_EXT = "rgd";
	public static final String RGMERGE_EXT = "rgm";
	public static final String RGDOCUMENT_EXT = "rgx";

	public enum DataType {
		NONE, TIFF, PDF;
	}
	
	/**
	 * the mail-fields
	 */
	public static final String EMAIL_EXECUTE = "EX";
	/**
	 * Short field keys for mail settings, matching the EMAIL_ names (host, user, password, sender,
	 * recipients, subject, content, PDF file name).
	 */
	public static final String EMAIL_HOST = "EH";
	public static final String EMAIL_USER = "EU";
	public static final String EMAIL_PASSWORD = "EW";
	public static final String EMAIL_FROM = "EF";
	public static final String EMAIL_TO = "ET";
	public static final String EMAIL_TO_CC = "ETC";
	public static final String EMAIL_TO_BCC = "ETB";
	public static final String EMAIL_SUBJECT = "ES";
	public static final String EMAIL_CONTENT = "EC";
	public static final String EMAIL_PDFFILENAME = "EP";

	/**
	 * the print-field
	 */
	public static final String PRINT_DUPLEX = "PD";

	/**
	 * the zugferd-field
	 */
	public static final String ZUGFeRD = "ZUGFeRD";

	/**
	 * Each call loads the icon and builds a new Cursor with its hotspot at pixel (15,15); nothing
	 * is cached. The two cursor methods below work the same way with their own images.
	 */
	public static final Cursor splitvCursor() {
		final ImageIcon ci = PduiRGFunctions.getImageIcon("splitv.gif");
		return Toolkit.getDefaultToolkit().createCustomCursor(ci.getImage(), new Point(15, 15), "splitv");
	}

	public static final Cursor splithCursor() {
		final ImageIcon ci = PduiRGFunctions.getImageIcon("splith.gif");
		return Toolkit.getDefaultToolkit().createCustomCursor(ci.getImage(), new Point(15, 15), "splith");
	}

	public static final Cursor cellmovCursor() {
		final ImageIcon ci = PduiRGFunctions.getImageIcon("cellmov.gif");
		return Toolkit.getDefaultToolkit().createCustomCursor(ci.getImage(), new Point(15, 15), "cellmov");
	}

	/**
	 * Returns German labels for the nine page types. An unknown value falls through to an empty
	 * string rather than null.
	 */
	public static final String nameForPagetype(int pageType) {
		switch (pageType) {
		case PAGETYPE_DEFAULT:
			return "alle anderen Seiten";
		case PAGETYPE_ODD:
			return "alle ungeraden Seiten";
		case PAGETYPE_EVEN:
			return "alle geraden Seiten";
		case PAGETYPE_FIRST:
			return "erste Seite";
		case PAGETYPE_LAST:
			return "letzte Seite";
		case PAGETYPE_FIRSTANDLAST:
			return "erste = letzte Seite";
		case PAGETYPE_MODULO:
			return "ganze vielfache";
		case PAGETYPE_LIST:
			return "Seitenliste";
		case PAGETYPE_LABEL:
			return "Seite mit Etiketten/Labels";
		}
		return "";
	}

	public static final String DEFAULT_PDFFILENAME = "attach.pdf";
	public static final String FILEEXTENSION_PDF = "pdf";
	public static final String FILETYPENAME_PDF = "PDF Datei";

	public static final String FILEEXTENSION_TIFF = "tiff";
	public static final String FILETYPENAME_TIFF = "TIFF Datei";

	public static final String FILEEXTENSION_EXCEL = "xlsx";
	public static final String FILETYPENAME_EXCEL = "Excel Datei";
	/**
	 * Built from FILEEXTENSION_EXCEL, so it yields "Unbenannt.xlsx" and follows any change to that
	 * extension.
	 */
	public static final String DEFAULT_XLSX_FILENAME = "Unbenannt." + FILEEXTENSION_EXCEL;

}
