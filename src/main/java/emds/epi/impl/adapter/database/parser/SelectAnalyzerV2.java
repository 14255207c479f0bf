/*
 * Turns one SELECT statement into a ParsedSelectStatement in two passes: parse first drains the
 * provider into text, then tokenize builds the whole token list, which always ends with an EOF
 * token. Every grammar method then walks that list by index instead of consuming a stream, and
 * passes its end position back as a return value. Tokens keep their start and end offsets in text,
 * so raw can cut projection items, the from part, the order by list and unparsed conditions from
 * the statement exactly as written, spacing and comments included. The text, the tokens and the
 * lexer cursor are instance state that each parse call sets up again.
 */
package emds.epi.impl.adapter.database.parser;

import emds.epi.impl.adapter.database.parser.expr.AnyExpression;
import emds.epi.impl.adapter.database.parser.expr.BooleanExpression;
import emds.epi.impl.adapter.database.parser.expr.BoundValue;
import emds.epi.impl.adapter.database.parser.expr.Column;
import emds.epi.impl.adapter.database.parser.expr.CompareExpression;
import emds.epi.impl.adapter.database.parser.expr.Constants;
import emds.epi.impl.adapter.database.parser.expr.Expression;
import emds.epi.impl.adapter.database.parser.expr.Literal;
import emds.epi.impl.adapter.database.parser.expr.ParsedSelectStatement;
import emds.epi.impl.adapter.database.parser.expr.ProjectExpression;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Recursive-descent parser of a single SELECT statement
 * (<code>select projection from source [where condition [order by list]]</code>) into a {@link ParsedSelectStatement}.
 * <p>
 * The where condition is split at its top-level <code>and</code>s; each part of the form
 * <code>operand op operand</code> (operand: column, literal or <code>?</code>; op: =, &lt;, &lt;=, &gt;, &gt;=,
 * !=, &lt;&gt;) becomes a {@link CompareExpression} that can be evaluated locally, a parenthesized
 * conjunction is parsed recursively, anything else is kept verbatim as an {@link AnyExpression} for the database.
 * The bound parameters (<code>?</code>) are numbered from 1 in the order in which they appear in the statement.
 */
public class SelectAnalyzerV2 implements SelectAnalyzerV2Constants
{
    /**
     * Parallel to KEYWORD_KINDS: the word at index i becomes the kind at the same index, matched
     * without regard to case. These words therefore never reach the parser as NCNAME, so
     * parseOperand does not accept them as column names.
     */
    private static final String[] KEYWORDS = { "select", "at", "in", "from", "join", "where", "and" };
    private static final int[] KEYWORD_KINDS = { SELECT, AT, IN, FROM, JOIN, WHERE, AND };

    /**
     * Source of the statement text; readText reads it to the end and closes it.
     */
    private final Provider provider;

    /**
     * Whole statement text; raw cuts token ranges out of it by offset.
     */
    private String text;
    /**
     * Tokens of text in order. The last one is always the EOF token, which lets the grammar look
     * one token ahead without a bounds check.
     */
    private List<Token> tokens;
    private int lexState = DEFAULT;

    /** One token of the statement. */
    private static final class Token
    {
        final int kind;
        final String image;
        final int line;
        final int column;
        /**
         * begin and end are offsets into text, with end exclusive; line and column give the
         * 1-based start of the token.
         */
        final int begin;
        final int end;
        /** Position of a bound parameter, for '?' tokens only. */
        int boundPos;

        Token(int kind, String image, int line, int column, int begin, int end)
        {
            this.kind = kind;
            this.image = image;
            this.line = line;
            this.column = column;
            this.begin = begin;
            this.end = end;
        }
    }

    public SelectAnalyzerV2(Provider provider)
    {
        this.provider = provider;
    }

    /**
     * Reads the statement from the provider and parses it.
     */
    public ParsedSelectStatement parse() throws ParseException, IOException
    {
        // readText must run first, because tokenize reads the text it sets.
        readText();
        tokenize();

        int pos = 0;
        // Leading whitespace and comments are skipped by the lexer, so the first real token must
        // be select.
        pos = expect(pos, SELECT, "'select' expected");

        List<ProjectExpression> projection = new ArrayList<ProjectExpression>();
        // parseProjection leaves pos on the top-level from token, which expect then consumes.
        pos = parseProjection(pos, projection);
        pos = expect(pos, FROM, "'from' expected");

        int fromStart = pos;
        // The from part runs to the first top-level where, or to the EOF index given as limit; a
        // where inside parentheses does not end it. Without a where, an 'order by' stays in the
        // from part, because findOrderBy is only called after where.
        pos = skipTo(pos, tokens.size() - 1, WHERE, false);
        // Nothing between from and where or the end, as in "select a from where x = 1".
        if (pos == fromStart)
            throw error(tokens.get(pos), "table expected");

        ParsedSelectStatement result = new ParsedSelectStatement();
        result.setProjectExpression(projection);
        // Both ends are inclusive, and raw keeps whatever text lies between the tokens.
        result.setFromPart(raw(fromStart, pos - 1));

        if (tokens.get(pos).kind == WHERE)
        {
            pos++;
            // conditionEnd is the index of 'order' or of EOF, so the condition covers the
            // half-open range [pos, conditionEnd).
            int conditionEnd = findOrderBy(pos);
            result.setWhereCondition(parseCondition(pos, conditionEnd));
            // With n tokens, EOF sits at n-1. If 'order' is at n-3, then 'by' at n-2 is the last
            // real token, so the list is empty and the error points at EOF.
            if (conditionEnd == tokens.size() - 3)
                throw error(tokens.get(conditionEnd + 2), "order by list expected");
            // Example: for "... order by b, c" the tokens end with order, by, b, ',', c, EOF.
            // Order is at n-6, so the list runs from n-4 to n-2 and comes out as "b, c".
            if (conditionEnd < tokens.size() - 1)
                result.setOrderBy(raw(conditionEnd + 2, tokens.size() - 2));
        }
        return result;
    }

    /**
     * @return index of the 'order' of a top-level 'order by' from pos on, else of the end
     */
    private int findOrderBy(int pos)
    {
        // Depth keeps an 'order by' inside parentheses, such as one in a subquery, from being
        // taken. The loop stops at EOF, so pos+1 always exists when the next token is checked for
        // 'by'.
        int depth = 0;
        for (; tokens.get(pos).kind != EOF; pos++)
        {
            Token token = tokens.get(pos);
            if (token.kind == BRACE_O)
                depth++;
            else if (token.kind == BRACE_C)
                depth--;
            else if (depth == 0 && token.kind == NCNAME && token.image.equalsIgnoreCase("order")
                    && tokens.get(pos + 1).kind == NCNAME && tokens.get(pos + 1).image.equalsIgnoreCase("by"))
                return pos;
        }
        // No top-level order by was found, so this is the EOF index.
        return pos;
    }

    // ---------------------------------------------------------------- grammar

    private int expect(int pos, int kind, String message) throws ParseException
    {
        // Returns the index after the expected token.
        Token token = tokens.get(pos);
        if (token.kind != kind)
            throw error(token, message);
        return pos + 1;
    }

    /**
     * projection := item (',' item)* ; an item is any balanced token sequence up to ',' or 'from'.
     */
    private int parseProjection(int pos, List<ProjectExpression> projection) throws ParseException
    {
        while (true)
        {
            // Each item runs from start to the first comma or from at depth 0. A from inside
            // parentheses, as in a subquery, stays part of the item.
            int start = pos;
            // Bound parameters of this item only, carrying the numbers tokenize assigned them.
            List<BoundValue> bounds = new ArrayList<BoundValue>();
            int depth = 0;
            while (true)
            {
                Token token = tokens.get(pos);
                if (depth == 0 && (token.kind == KOMMA || token.kind == FROM))
                    break;
                if (token.kind == EOF)
                    throw error(token, depth > 0 ? "')' expected" : "'from' expected");
                if (token.kind == BRACE_O)
                    depth++;
                else if (token.kind == BRACE_C)
                {
                    if (depth == 0)
                        throw error(token, "unexpected ')'");
                    depth--;
                }
                else if (token.kind == QUESTIONMARK)
                    bounds.add(new BoundValue(token.boundPos));
                pos++;
            }
            // An empty item, as in "select , a from t" or "select from t".
            if (pos == start)
                throw error(tokens.get(pos), "column expected");
            projection.add(new ProjectExpression(bounds, raw(start, pos - 1)));

            // On from, its index is returned to parse; after a comma the loop reads the next item.
            if (tokens.get(pos).kind != KOMMA)
                return pos;
            pos++;
        }
    }

    /**
     * Skips a balanced token sequence up to the given kind at depth 0 (an 'and' that closes a 'between' does not
     * count if betweenAware), or up to the limit.
     * @return index of the terminating token or the limit
     */
    private int skipTo(int pos, int limit, int kind, boolean betweenAware) throws ParseException
    {
        int depth = 0;
        // Set by a top-level between whose own and has not been seen yet.
        boolean pendingBetween = false;
        while (true)
        {
            Token token = tokens.get(pos);
            // The limit is checked before the token kind, so the token at the limit never matches
            // and is returned as the end. Parentheses still open at that point mean a missing ')'.
            if (pos == limit)
            {
                if (depth > 0)
                    throw error(token, "')' expected");
                return pos;
            }
            if (depth == 0)
            {
                if (token.kind == kind)
                {
                    // For "a between 1 and 5 and b = 2", the first and only clears pendingBetween
                    // and is skipped; the second and is returned.
                    if (!(betweenAware && pendingBetween))
                        return pos;
                    pendingBetween = false;
                }
                else if (betweenAware && token.kind == NCNAME && token.image.equalsIgnoreCase("between"))
                    pendingBetween = true;
            }
            // Depth changes after the depth-0 checks, so an opening parenthesis is itself still
            // seen on the outer level.
            if (token.kind == BRACE_O)
                depth++;
            else if (token.kind == BRACE_C)
            {
                if (depth == 0)
                    throw error(token, "unexpected ')'");
                depth--;
            }
            pos++;
        }
    }

    /**
     * condition := conjunct ('and' conjunct)* over the tokens [from, to); a condition with a top-level 'or' is
     * kept as a whole.
     */
    private Expression parseCondition(int from, int to) throws ParseException
    {
        // The range [from, to) is half-open. It is empty for "where" at the end or "where order by
        // x".
        if (from >= to)
            throw error(tokens.get(from), "condition expected");
        // Splitting at and is only sound without a top-level or, because and binds tighter. So "a
        // = 1 or b = 2 and c = 3" is kept whole for the database.
        if (hasTopLevelOr(from, to))
            return new AnyExpression(raw(from, to - 1));

        Expression result = null;
        int pos = from;
        while (true)
        {
            // end is the index of the next top-level and that does not close a between, or to.
            int end = skipTo(pos, to, AND, true);
            if (end == pos)
                throw error(tokens.get(pos), "condition expected");
            Expression conjunct = parseConjunct(pos, end);
            // Conjuncts fold to the left: "a = 1 and b = 2 and c = 3" becomes ((a and b) and c).
            result = result == null ? conjunct : new BooleanExpression(result, Constants.OP_AND, conjunct);
            if (end >= to)
                return result;
            pos = end + 1;
            // A trailing and, as in "where a = 1 and", leaves nothing after it, and the error
            // points at the token at to.
            if (pos >= to)
                throw error(tokens.get(pos), "condition expected");
        }
    }

    private boolean hasTopLevelOr(int from, int to)
    {
        // Only an or at depth 0 counts. "(a = 1 or b = 2) and c = 3" is still split, and its first
        // conjunct becomes an AnyExpression through parseConjunct.
        int depth = 0;
        for (int i = from; i < to; i++)
        {
            Token token = tokens.get(i);
            if (token.kind == BRACE_O)
                depth++;
            else if (token.kind == BRACE_C)
                depth--;
            else if (depth == 0 && token.kind == NCNAME && token.image.equalsIgnoreCase("or"))
                return true;
        }
        return false;
    }

    /**
     * conjunct := operand compare-op operand | '(' condition ')' | any other balanced token sequence
     */
    private Expression parseConjunct(int from, int to) throws ParseException
    {
        // A plain comparison is tried before the parenthesized form.
        Expression compare = parseComparison(from, to);
        if (compare != null)
            return compare;

        // The parentheses must enclose the whole conjunct. "(a = 1 and b = 2)" qualifies, but "(a)
        // = (b)" does not, because its first '(' closes before the end.
        if (tokens.get(from).kind == BRACE_O && matchingBrace(from) == to - 1)
        {
            Expression inner = parseCondition(from + 1, to - 1);
            // A nested condition that came back as a single AnyExpression, such as one containing
            // or, is kept verbatim with its parentheses.
            if (!(inner instanceof AnyExpression))
                return inner;
        }
        return new AnyExpression(raw(from, to - 1));
    }

    private int matchingBrace(int open)
    {
        // Returns the index of the ')' that matches the '(' at open, or -1 if there is none.
        int depth = 0;
        for (int i = open; i < tokens.size(); i++)
        {
            int kind = tokens.get(i).kind;
            if (kind == BRACE_O)
                depth++;
            else if (kind == BRACE_C && --depth == 0)
                return i;
        }
        return -1;
    }

    /**
     * @return the comparison if the tokens [from, to) are exactly <code>operand op operand</code>, else null
     */
    private Expression parseComparison(int from, int to)
    {
        // One-element out parameter that receives the index after each operand.
        int[] next = new int[1];
        Expression lhs = parseOperand(from, to, next);
        // A lone operand such as "flag" is not a comparison.
        if (lhs == null || next[0] >= to)
            return null;

        int pos = next[0];
        Token opToken = tokens.get(pos);
        String operator;
        switch (opToken.kind)
        {
        case EQ:
            operator = "=";
            break;
        case LE:
            operator = "<=";
            break;
        case GE:
            operator = ">=";
            break;
        case GT:
            operator = ">";
            break;
        case NE:
            operator = "!=";
            break;
        case LT:
            // The lexer has no token for "<>", so it arrives as LT followed by GT. The two count
            // as one operator only when adjacent; "< >" falls through and then fails at the right
            // operand. pos+1 exists because pos < to and to is at most the EOF index.
            Token following = tokens.get(pos + 1);
            if (following.kind == GT && following.begin == opToken.end)
            {
                // Both != and <> are normalized to the same operator string.
                operator = "!=";    // <>
                pos++;
            }
            else
                operator = "<";
            break;
        default:
            return null;
        }
        pos++;

        Expression rhs = parseOperand(pos, to, next);
        // The right operand must end exactly at to. In "a = b + 1", "+ 1" is left over, so the
        // conjunct is not a comparison.
        if (rhs == null || next[0] != to)
            return null;
        return new CompareExpression(lhs, operator, rhs);
    }

    /**
     * operand := '?' | NUMBER | SINGLE_QUOTE_STRING | 'null' | name ('.' name)* where name is an NCNAME or a
     * DOUBLE_QUOTE_STRING.
     * @param next receives the index after the operand
     * @return the operand or null if the tokens do not start with one
     */
    private Expression parseOperand(int pos, int to, int[] next)
    {
        if (pos >= to)
            return null;
        Token token = tokens.get(pos);
        // Set before the switch; it only matters when an operand is returned.
        next[0] = pos + 1;
        switch (token.kind)
        {
        case QUESTIONMARK:
            return new BoundValue(token.boundPos);
        case NUMBER:
            return new Literal(token.image, toNumber(token.image));
        case SINGLE_QUOTE_STRING:
            return new Literal(token.image, unquote(token.image));
        case NCNAME:
        case DOUBLE_QUOTE_STRING:
            // null is recognized case-insensitively, and only as a single word, before dotted
            // names are tried.
            if (token.kind == NCNAME && token.image.equalsIgnoreCase("null"))
                return new Literal(token.image, null);
            int last = pos;
            // Collects name.name... chains, where COLON is the kind the lexer gives to '.'. last+2
            // < to keeps both the dot and the following name inside the range.
            while (last + 2 < to && tokens.get(last + 1).kind == COLON
                    && (tokens.get(last + 2).kind == NCNAME || tokens.get(last + 2).kind == DOUBLE_QUOTE_STRING))
            {
                last += 2;
            }
            // A name followed by '(' is a function call, as in "upper(name) = ?". This makes the
            // whole conjunct fall back to an AnyExpression.
            if (last + 1 < to && tokens.get(last + 1).kind == BRACE_O)
                return null;    // function call
            next[0] = last + 1;
            // The column text is cut from the statement, so spaces or comments around the dots are
            // kept.
            return new Column(raw(pos, last));
        default:
            return null;
        }
    }

    private static Object toNumber(String image)
    {
        // Integers become a Long when they fit. bitLength < 64 holds for 9223372036854775807 (63
        // bits) but not for 9223372036854775808 (64 bits), which stays a BigInteger. A fraction or
        // exponent gives a BigDecimal, as in "1.5e3"; the lexer only puts an e into the image when
        // exponent digits follow.
        if (image.indexOf('.') < 0 && image.indexOf('e') < 0 && image.indexOf('E') < 0)
        {
            BigInteger value = new BigInteger(image);
            if (value.bitLength() < 64)
                return Long.valueOf(value.longValue());
            return value;
        }
        return new BigDecimal(image);
    }

    private static String unquote(String image)
    {
        // Strips the enclosing quotes and turns each doubled quote into one, so 'it''s' becomes
        // it's.
        char quote = image.charAt(0);
        String doubled = String.valueOf(quote) + quote;
        return image.substring(1, image.length() - 1).replace(doubled, String.valueOf(quote));
    }

    private String raw(int first, int last)
    {
        // The last token is included: the slice runs from the begin of first to the end of last.
        return text.substring(tokens.get(first).begin, tokens.get(last).end);
    }

    private static ParseException error(Token token, String message)
    {
        // The image of the EOF token is left out, so the message has no "near" part.
        return new ParseException(message, token.line, token.column, token.kind == EOF ? null : token.image);
    }

    // ---------------------------------------------------------------- tokenizer

    private void readText() throws IOException
    {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        // Reads until read reports a negative count, then closes the provider.
        while ((read = provider.read(buffer, 0, buffer.length)) >= 0)
        {
            builder.append(buffer, 0, read);
        }
        provider.close();
        text = builder.toString();
    }

    /**
     * Lexer cursor: offset into text, plus the 1-based line and column of that offset, which
     * advance keeps in step.
     */
    private int offset;
    private int line;
    private int column;

    private void advance(int count)
    {
        for (int i = 0; i < count; i++)
        {
            char c = text.charAt(offset++);
            // A CR LF pair counts as one line break, at the LF; a lone CR also counts as one.
            if (c == '\n' || (c == '\r' && (offset >= text.length() || text.charAt(offset) != '\n')))
            {
                line++;
                column = 1;
            }
            else
                column++;
        }
    }

    private char charAt(int index)
    {
        // Returns '\0' past the end, so lookahead never needs a bounds check.
        return index < text.length() ? text.charAt(index) : '\0';
    }

    private void tokenize() throws ParseException
    {
        tokens = new ArrayList<Token>();
        offset = 0;
        line = 1;
        column = 1;
        lexState = DEFAULT;
        // Each '?' gets the next number from 1, in order across the whole statement, including the
        // projection and the from part.
        int boundCount = 0;

        while (true)
        {
            Token token = nextToken();
            if (token.kind == QUESTIONMARK)
                token.boundPos = ++boundCount;
            tokens.add(token);
            if (token.kind == EOF)
                return;
        }
    }

    private Token nextToken() throws ParseException
    {
        // Skips whitespace and comments; lexState records whether the scan is inside a comment.
        while (offset < text.length())
        {
            char c = text.charAt(offset);
            if (lexState == WithinComment)
            {
                if (c == '*' && charAt(offset + 1) == '/')
                {
                    advance(2);
                    lexState = DEFAULT;
                }
                else
                    advance(1);
            }
            else if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
                advance(1);
            else if (c == '/' && charAt(offset + 1) == '*')
            {
                advance(2);
                lexState = WithinComment;
            }
            else
                break;
        }
        if (offset >= text.length())
        {
            if (lexState == WithinComment)
                throw new ParseException("'*/' expected", line, column, null);
            // EOF is an empty token placed at the end of the text.
            return new Token(EOF, "", line, column, offset, offset);
        }

        int begin = offset;
        char c = text.charAt(offset);
        int kind;
        int length = 1;

        // A quote doubled inside a string stands for itself and does not end the string. An
        // unterminated string reports the start position, because advance has not yet moved.
        if (c == '\'' || c == '"')
        {
            kind = c == '\'' ? SINGLE_QUOTE_STRING : DOUBLE_QUOTE_STRING;
            int i = offset + 1;
            while (true)
            {
                if (i >= text.length())
                    throw new ParseException("unterminated string", line, column, text.substring(begin));
                if (text.charAt(i) == c)
                {
                    if (charAt(i + 1) != c)
                        break;
                    i++;
                }
                i++;
            }
            // The length includes both enclosing quotes.
            length = i + 1 - offset;
        }
        else if (isDigit(c))
        {
            kind = NUMBER;
            int i = skipDigits(offset);
            // A fraction is taken only when a digit follows the dot, so "1." gives NUMBER "1" and
            // a separate '.' token. An exponent is taken only when a digit follows e and its
            // optional sign; otherwise the e starts a name. ".5" is not a number, since '.' is
            // never a digit.
            if (charAt(i) == '.' && isDigit(charAt(i + 1)))
                i = skipDigits(i + 1);
            if ((charAt(i) == 'e' || charAt(i) == 'E'))
            {
                int exp = (charAt(i + 1) == '+' || charAt(i + 1) == '-') ? i + 2 : i + 1;
                if (isDigit(charAt(exp)))
                    i = skipDigits(exp);
            }
            length = i - offset;
        }
        else if (isNameStart(c))
        {
            int i = skipName(offset);
            length = i - offset;
            // After the first character, names may also contain digits, '$' and '#'; keywordKind
            // then decides whether the word is a keyword.
            kind = keywordKind(text.substring(offset, i));
        }
        else if (c == '$' && isNameStart(charAt(offset + 1)))
        {
            // A '$' followed by a name forms a PARMVAL token, and the '$' is part of its image.
            kind = PARMVAL;
            length = skipName(offset + 1) - offset;
        }
        else if (c == '\\' && (charAt(offset + 1) == ';' || charAt(offset + 1) == '{' || charAt(offset + 1) == '$'))
        {
            char escaped = charAt(offset + 1);
            // A backslash before ';', '{' or '$' forms a two-character escape token.
            kind = escaped == ';' ? ESCAPED_SEMICOLON : escaped == '{' ? ESCAPED_BRACE : ESCAPED_DOLLAR;
            length = 2;
        }
        else if (c == '<' && charAt(offset + 1) == '=')
        {
            kind = LE;
            length = 2;
        }
        else if (c == '>' && charAt(offset + 1) == '=')
        {
            kind = GE;
            length = 2;
        }
        else if (c == '!' && charAt(offset + 1) == '=')
        {
            kind = NE;
            length = 2;
        }
        else
        {
            // Characters without a kind of their own, such as '*' or '+', become OTHER; "select *
            // from t" therefore has the projection item "*".
            kind = singleCharKind(c);
        }

        Token token = new Token(kind, text.substring(begin, begin + length), line, column, begin, begin + length);
        advance(length);
        return token;
    }

    private static int singleCharKind(char c)
    {
        switch (c)
        {
        case '=':
            return EQ;
        // '.' maps to COLON and ':' maps to DPUNKT.
        case '.':
            return COLON;
        case ':':
            return DPUNKT;
        case '?':
            return QUESTIONMARK;
        case '{':
            return OPEN_BRACE;
        case '}':
            return CLOSE_BRACE;
        case '(':
            return BRACE_O;
        case ')':
            return BRACE_C;
        case ',':
            return KOMMA;
        case '<':
            return LT;
        case '>':
            return GT;
        default:
            return OTHER;
        }
    }

    private static int keywordKind(String image)
    {
        // Only a lone underscore becomes UNDERSCORE; keywords are compared ignoring case.
        if (image.equals("_"))
            return UNDERSCORE;
        for (int i = 0; i < KEYWORDS.length; i++)
        {
            if (KEYWORDS[i].equalsIgnoreCase(image))
                return KEYWORD_KINDS[i];
        }
        return NCNAME;
    }

    private static boolean isDigit(char c)
    {
        return c >= '0' && c <= '9';
    }

    private static boolean isNameStart(char c)
    {
        // Uses Character.isLetter, so letters outside ASCII can start a name, but digits cannot.
        return c == '_' || Character.isLetter(c);
    }

    private int skipDigits(int i)
    {
        while (isDigit(charAt(i)))
        {
            i++;
        }
        return i;
    }

    private int skipName(int i)
    {
        while (i < text.length())
        {
            char c = text.charAt(i);
            // Later characters may be letters, digits, '_', '$', '#' or non-spacing marks.
            if (!(c == '_' || c == '$' || c == '#' || Character.isLetterOrDigit(c) || Character.getType(c) == Character.NON_SPACING_MARK))
                break;
            i++;
        }
        return i;
    }
}
