/*
 * Token kinds, lexical states and printable images for the select analyzer, which splits a select
 * statement into columns, a table and a where part. The kind numbers are indexes into tokenImage,
 * and they are not the same numbers as in the script parser constants.
 */
package emds.epi.impl.adapter.database.parser;

public interface SelectAnalyzerV2Constants {


	int EOF = 0;
	/**
	 * Numbers start at 8 because kinds 1 to 7 are blanks, line breaks and the comment markers.
	 */
	int	SELECT = 8;
	int	EQ = 9;
	int	AT = 10;
	int	IN = 11;
	int	FROM = 12;
	int	JOIN = 13;
	/**
	 * tokenImage[14] is ".", and DPUNKT at 17 has the image ":".
	 */
	int	COLON = 14;
	int	WHERE = 15;
	int	AND = 16;
	int	DPUNKT = 17;
	int	QUESTIONMARK = 18;
	int	OPEN_BRACE = 19;
	int	CLOSE_BRACE = 20;
	int	BRACE_O = 21;
	int	BRACE_C = 22;
	int	ESCAPED_SEMICOLON = 23;
	int	ESCAPED_BRACE = 24;
	int	ESCAPED_DOLLAR = 25;
	int	KOMMA = 26;
	/**
	 * The comparison operators here are the strings CompareExpression turns into its opcodes.
	 */
	int	LT = 27;
	int	LE = 28;
	int	GT = 29;
	int	GE = 30;
	int	NE = 31;
	int	UNDERSCORE = 32;
	int	SINGLE_QUOTE_STRING = 33;
	int	DOUBLE_QUOTE_STRING = 34;
	int	NUMBER = 35;
	int	DIGIT = 36;
	int	UNICODE_DIGIT = 37;
	int	EXTENDER = 38;
	int	IDEOGRAPHIC = 39;
	int	COMBININGCHAR = 40;
	int	BASECHAR = 41;
	int	LETTER = 42;
	int	PARMVAL = 43;
	int	NCNAME = 44;
	int	NCNAMECHAR = 45;
	int	OTHER = 46;

	// Lexical state
	int DEFAULT = 0;
	int WithinComment = 1;

	/**
	 * Must stay in kind order, so that tokenImage[QUESTIONMARK] gives "?".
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
		    "\"select\"",
		    "\"=\"",
		    "\"at\"",
		    "\"in\"",
		    "\"from\"",
		    "\"Join\"",
		    "\".\"",
		    "\"where\"",
		    "\"and\"",
		    "\":\"",
		    "\"?\"",
		    "\"{\"",
		    "\"}\"",
		    "\"(\"",
		    "\")\"",
		    "\"\\\\;\"",
		    "\"\\\\{\"",
		    "\"\\\\$\"",
		    "\",\"",
		    "\"<\"",
		    "\"<=\"",
		    "\">\"",
		    "\">=\"",
		    "\"!=\"",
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
