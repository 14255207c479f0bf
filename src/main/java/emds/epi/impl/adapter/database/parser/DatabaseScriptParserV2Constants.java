/*
 * Token kind numbers, the two lexical states and the printable token images for the database
 * script parser. Each kind constant is also an index into tokenImage, so a kind can be turned back
 * into text for messages. Kinds 1 to 7 (blanks, tabs, line breaks and comment markers) have an
 * image but no named constant.
 */
package emds.epi.impl.adapter.database.parser;

/**
 * contains constants for database script parser
 */
public interface DatabaseScriptParserV2Constants {

	/**
	 * Kind 0 marks end of input; DEFAULT below is also 0 but numbers a lexical state, not a token
	 * kind.
	 */
	int EOF = 0;
	int	IF = 8;
	int	THEN = 9;
	int	ELSE = 10;
	int	INSERT = 11;
	int	UPDATE = 12;
	int	DELETE = 13;
	int	CREATE = 14;
	int	AS = 15;
	int	SELECT = 16;
	int	INTO = 17;
	int	BEGIN = 18;
	int	FOR = 19;
	int	EACH = 20;
	int	ROW = 21;
	int	END = 22;
	int	ITERATE = 23;
	int	OVER = 24;
	int	DROP = 25;
	int	MESSAGE = 26;
	int	TEMPORARY = 27;
	/**
	 * The image at index 28 is ".", at 29 it is "\\:" and at 30 it is ":", so the names COLON and
	 * DPUNKT do not match their images.
	 */
	int	COLON = 28;
	int	DPESC = 29;
	int	DPUNKT = 30;
	int	EQ = 31;
	int	EQADD = 32;
	int	EQSUB = 33;
	int	EQMUL = 34;
	int	EQDIV = 35;
	int	EQMOD = 36;
	int	EQAND = 37;
	int	EQOR = 38;
	int	EQXOR = 39;
	int	AT = 40;
	int	IN = 41;
	int	OUT = 42;
	int	LOCAL = 43;
	int	FROM = 44;
	/**
	 * The keyword images here differ from the names, for example NSPC is "namespace", RESSET is
	 * "resultset" and EXECUTE further down is "execsql".
	 */
	int	NSPC = 45;
	int	RESSET = 46;
	int	DECLARE = 47;
	int	VARIABLES = 48;
	/**
	 * The images for Java, XPath and Join start with a capital letter, unlike the other keywords.
	 */
	int	JAVA = 49;
	int	XPATH = 50;
	int	JOIN = 51;
	int	EXECUTE = 52;
	int	CALL = 53;
	int	BNL = 54;
	int	CACHE = 55;
	int	OPEN_BRACE = 56;
	int	CLOSE_BRACE = 57;
	int	BRACE_O = 58;
	int	BRACE_C = 59;
	int	BRACE_SQ_OPEN = 60;
	int	BRACE_SQ_CLOSE = 61;
	int	ESCAPED_SEMICOLON = 62;
	int	ESCAPED_BRACE = 63;
	int	ESCAPED_DOLLAR = 64;
	int	SEMICOLON = 65;
	int	WHILE = 66;
	int	EXTERNAL = 67;
	int	UNDERSCORE = 68;
	int	SINGLE_QUOTE_STRING = 69;
	int	DOUBLE_QUOTE_STRING = 70;
	int	NUMBER = 71;
	int	DIGIT = 72;
	int	UNICODE_DIGIT = 73;
	int	EXTENDER = 74;
	int	IDEOGRAPHIC = 75;
	int	COMBININGCHAR = 76;
	int	BASECHAR = 77;
	int	LETTER = 78;
	int	PARMVAL = 79;
	int	NCNAME = 80;
	int	NCNAMECHAR = 81;
	int	OTHER = 82;


	int DEFAULT = 0;
	int WithinComment = 1;

	/**
	 * Indexed by token kind: tokenImage[IF] is "if" and tokenImage[OTHER] is "<OTHER>", so its
	 * order must follow the kind numbers exactly.
	 */
	String[] tokenImage = {
		    "<EOF>",
		    "\" \"",
		    "\"\\t\"",
		    "\"\\n\"",
		    "\"\\r\"",
		    "\"/*\"",
		    "\"*/\"",
		    "<token of kind 7>",
		    "\"if\"",
		    "\"then\"",
		    "\"else\"",
		    "\"insert\"",
		    "\"update\"",
		    "\"delete\"",
		    "\"create\"",
		    "\"as\"",
		    "\"select\"",
		    "\"into\"",
		    "\"begin\"",
		    "\"for\"",
		    "\"each\"",
		    "\"row\"",
		    "\"end\"",
		    "\"iterate\"",
		    "\"over\"",
		    "\"drop\"",
		    "\"message\"",
		    "\"temporary\"",
		    "\".\"",
		    "\"\\\\:\"",
		    "\":\"",
		    "\"=\"",
		    "\"+=\"",
		    "\"-=\"",
		    "\"*=\"",
		    "\"/=\"",
		    "\"%=\"",
		    "\"&=\"",
		    "\"|=\"",
		    "\"^=\"",
		    "\"at\"",
		    "\"in\"",
		    "\"out\"",
		    "\"local\"",
		    "\"from\"",
		    "\"namespace\"",
		    "\"resultset\"",
		    "\"declare\"",
		    "\"variables\"",
		    "\"Java\"",
		    "\"XPath\"",
		    "\"Join\"",
		    "\"execsql\"",
		    "\"call\"",
		    "\"bnl\"",
		    "\"cache\"",
		    "\"{\"",
		    "\"}\"",
		    "\"(\"",
		    "\")\"",
		    "\"[\"",
		    "\"]\"",
		    "\"\\\\;\"",
		    "\"\\\\{\"",
		    "\"\\\\$\"",
		    "\";\"",
		    "\"while\"",
		    "\"external\"",
		    "\"_\"",
		    "<SINGLE_QUOTE_STRING>",
		    "<DOUBLE_QUOTE_STRING>",
		    "<NUMBER>",
		    "<DIGIT>",
		    "<UNICODE_DIGIT>",
		    "<EXTENDER>",
		    "<IDEOGRAPHIC>",
		    "<COMBININGCHAR>",
		    "<BASECHAR>",
		    "<LETTER>",
		    "<PARMVAL>",
		    "<NCNAME>",
		    "<NCNAMECHAR>",
		    "<OTHER>",
		};
}
