package emds.util;

import emds.epi.decl.exceptions.SyntaxException;

import java.text.MessageFormat;

/**
 * Manages a source position
 */
public class SourcePos
   implements Cloneable
{
   /**
    * If set, indicates the name of the source file
    */
   private final String fileName;

   /**
    * The source code beginning at the current line
    */
   protected String startOfLine;
   /**
    * The line number
    */
   protected int linenr;
   /**
    * The column number counting from 0
    */
   protected int sourcecol;

   /**
    * Ensures that the given variable name is syntactically correct.
    *
    * @param varname
    * @throws SyntaxException if the name is not syntactically correct.
    */
   public static void checkVariableName(String varname) throws SyntaxException
   {
      SourcePos pos = new SourcePos(varname, 1);
      pos.readName();
      // readName has already skipped trailing whitespace and comments, so anything left, as in "a
      // b", is a second token. "a " passes.
      if (!pos.atEnd())
         pos.syntaxError("invalid parameter name");
   }

   /**
    * startOfLine holds the text from the start of the current line to the end of the whole source,
    * and sourcecol is an index into it. Whatever consumes a newline drops the finished line and
    * resets sourcecol to 0. A null source is read as empty, so atEnd is true at once.
    */
   private void init(String source, int linenr)
   {
      if (source == null)
         source = "";

      // Initialize private attributes
      startOfLine = source;
      this.linenr = linenr;
      sourcecol = 0;
   }

   /**
    * Reads the source from the current position up to the given end position.
    *
    * @param end    the position to stop reading at.
    * @return the selected part of the source
    * @throws SyntaxException on syntax errors
    */
   public String until(SourcePos end)
      throws SyntaxException
   {
      StringBuilder buffer = new StringBuilder(250);
      // end must lie at or after the current position in the same source. Each pass copies the
      // rest of a line plus its newline, and then the columns of end's line are copied. Reading
      // past the end of the source throws.
      while (linenr < end.linenr)
      {
         buffer.append(readUntil('\n'));
         buffer.append(read1());
      }
      // now linenr == end.linenr
      while (sourcecol < end.sourcecol)
         buffer.append(read1());

      return buffer.toString();
   }

   public SourcePos(String source, int linenr)
   {
      fileName = null;
      init(source, linenr);
   }

   public SourcePos(String source, String fileName, int linenr)
   {
      // Initialize private attributes
      this.fileName = fileName;
      init(source, linenr);
   }

   @Override
   public String toString()
   {
      StringBuilder buffer = new StringBuilder(250);
      if (fileName != null)
      {
         buffer.append(fileName);
         buffer.append(", ");
      }
      buffer.append("line ");
      buffer.append(linenr);
      buffer.append(", column ");
      // The column here is 0-based, while syntaxError reports sourcecol + 1.
      buffer.append(sourcecol);

      return buffer.toString();
   }

   /**
    * Build a SyntaxException and throw it.
    *
    * @param message The descriptive message of the exception
    * @throws SyntaxException Used as return value, does not return.
    */
   public void syntaxError(String message)
      throws SyntaxException
   {
      SyntaxException se = null;
      if (fileName == null)
         se = new SyntaxException(message, linenr, sourcecol + 1);
      else
         se = new SyntaxException(message, fileName, linenr, sourcecol + 1);
      throw se;
   }

   /**
    * Build a SyntaxException and throw it.
    *
    * @param pattern a format pattern to construct the message
    * @param arguments the arguments to the exception
    * @throws SyntaxException indicates the syntax error
    */
   public void syntaxError(String pattern, Object... arguments)
      throws SyntaxException
   {
      // MessageFormat treats single quotes in the pattern as quoting and {n} as placeholders. The
      // arguments are inserted as given.
      String message = MessageFormat.format(pattern, arguments);
      // Resolves to the single-String overload, which always throws.
      syntaxError(message);
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      return super.clone();
   }

   public SourcePos copy()
   {
      try
      {
         // This is a shallow clone that shares the immutable startOfLine. The null return below is
         // not reached because the class is Cloneable.
         return (SourcePos) super.clone();
      }
      catch (CloneNotSupportedException e)
      {
         // That is impossible, everything is cloneable here
      }
      return null;
   }

   public void copyFrom(SourcePos src)
   {
      // fileName is final and is not copied. Only the position is restored.
      startOfLine = src.startOfLine;
      linenr = src.linenr;
      sourcecol = src.sourcecol;
   }

   public int getColumn()
   {
      return sourcecol;
   }

   public int getLine()
   {
      return linenr;
   }

   public boolean atEnd()
   {
      // Because startOfLine reaches to the end of the source, this means end of input, not end of
      // line.
      return startOfLine.length() <= sourcecol;
   }

   /**
    * Skips all whitespaces and comments.
    * <p>
    * Updates the line and column.
    *
    * @throws SyntaxException if there was an illegal comment.
    */
   public void skipSpace() throws SyntaxException
   {
      char c;
      int pos;

      boolean withinComment = false;
      int maxpos = startOfLine.length();
      while (sourcecol < maxpos)
      {
         c = startOfLine.charAt(sourcecol);
         // Inside a block comment every character, newline included, falls through to the advance
         // below, so line counting continues across multi-line comments.
         if (withinComment)
         {
            if (c == '*')
            {
               pos = sourcecol + 1;
               if (pos < maxpos)
               {
                  char c2 = startOfLine.charAt(pos);
                  if (c2 == '/')
                  {
                     withinComment = false;
                     sourcecol = pos;
                  }
               }
            }
         }
         else if (Character.isWhitespace(c))
         {
            // nothing
         }
         else if (c == '/')
         {
            // is this the start of a comment ?
            pos = sourcecol + 1;
            // A '/' that is the last character, or is not followed by '*' or '/', ends the skip
            // and stays unread, so a division operator remains for the caller.
            if (pos < maxpos)
            {
               char c2 = startOfLine.charAt(pos);
               if (c2 == '*')
               {
                  withinComment = true;
                  sourcecol = pos + 1;
                  continue;
               }
               else if (c2 == '/')
               {
                  // search the newline
                  while (++pos < maxpos)
                  {
                     c2 = startOfLine.charAt(pos);
                     if (c2 == '\n')
                     {
                        // new line starts here
                        linenr++;
                        pos++;
                        // Rebases onto the text after the newline. Without a newline, pos ends at
                        // maxpos and the comment runs to the end of the source.
                        startOfLine = startOfLine.substring(pos);
                        maxpos -= pos;
                        pos = 0; // new sourcecol
                        break;
                     }
                  }
                  sourcecol = pos;
                  continue;
               }
            }

            // the '/' is not a comment, break here
            break;
         }
         else
            // not a blank, not a comment, break here
            break;

         sourcecol++;
         if (c == '\n')
         {
            // Adjust line number and new startOfLine
            linenr++;
            startOfLine = startOfLine.substring(sourcecol);
            maxpos -= sourcecol;
            sourcecol = 0;
         }
      }
      // An unterminated block comment is a syntax error reported at the end of the source.
      if (withinComment)
         syntaxError("missing end of comment");
   }

   /**
    * Skips the next 1 source code characters
    */
   public void skip1() throws SyntaxException
   {
      read1();
   }

   /**
    * Skips the next cnt source code characters
    *
    * @param cnt the number of characters to skip
    * @throws SyntaxException on end of text
    */
   public void skip(int cnt) throws SyntaxException
   {
      while (cnt-- > 0)
         read1();
   }

   /**
    * Reads the next source code character
    *
    * @return the current character
    */
   public char read1()
      throws SyntaxException
   {
      if (atEnd())
         syntaxError("expected character");
      char c = startOfLine.charAt(sourcecol++);
      // Consuming a newline increments linenr and cuts startOfLine to the next line, so sourcecol
      // stays relative to the current line's start.
      if (c == '\n')
      {
         linenr++;
         startOfLine = startOfLine.substring(sourcecol);
         sourcecol = 0;
      }
      return c;
   }

   /**
    * Reads the next source code character. Whitespaces and comments are skipped afterwards.
    *
    * @return the current character
    */
   public char readCharToken() throws SyntaxException
   {
      char c = read1();
      skipSpace();
      return c;
   }


   public boolean at(char c)
   {
      return !atEnd() && (startOfLine.charAt(sourcecol) == c);
   }

   /**
    * Determines whether the current position is at the given keyword.
    *
    * @param keyword the keyword to look for.
    * @return <tt>True</tt> when the current source position points to the given keyword.
    */
   public boolean at(String keyword)
   {
      // The keyword must not be empty, since keyword.charAt(-1) below would throw.
      int keylen = keyword.length();
      if (!startOfLine.regionMatches(sourcecol, keyword, 0, keylen))
         return false;
      // that matches, the next character must not be a java identifier part
      char lastchar = keyword.charAt(keylen - 1);
      // Keys ending in a symbol, such as "<=", match regardless of what follows. Keys ending in an
      // identifier character must not be followed by one, so "in" does not match "int".
      if (!Character.isJavaIdentifierPart(lastchar))
         return true; // can be directly followed by a java identifier part
      int endpos = sourcecol + keylen;
      int maxpos = startOfLine.length();
      if (maxpos > endpos)
      {
         char c = startOfLine.charAt(endpos);
         if (Character.isJavaIdentifierPart(c))
            return false;
      }
      return true;
   }


   public boolean atName()
   {
      if (atEnd())
         return false;
      char c = startOfLine.charAt(sourcecol);
      // '$' is excluded as a first character, as in readName.
      return Character.isJavaIdentifierStart(c) && (c != '$');
   }

   public boolean atNumber()
   {
      if (atEnd())
         return false;
      char c = startOfLine.charAt(sourcecol);
      // Only the first character is checked, so a lone '-' counts.
      return Character.isDigit(c) || (c == '-');
   }

   /**
    * Reads all decimal integer characters beginning at the current position.
    * The current position is advanced beyond the number and any trailing whitespace.
    *
    * @return the numeric string, <tt>null</tt> when no digit or sign was found
    * @throws SyntaxException on syntax errors
    */
   public String readIntegerString() throws SyntaxException
   {
      int pos = sourcecol;
      int maxpos = startOfLine.length();
      if (pos < maxpos)
      {
         char c = startOfLine.charAt(pos);
         if (c == '-')
            pos++;
      }
      for (; pos < maxpos; pos++)
      {
         char c = startOfLine.charAt(pos);
         if (!Character.isDigit(c))
            break;
      }
      if (pos == sourcecol)
         return null; // no number found at the beginning, leave immediately

      String result = startOfLine.substring(sourcecol, pos);
      sourcecol = pos;
      skipSpace();
      return result;
   }

   /**
    * Reads a decimal integer value as long.
    * The position must be standing on a valid digit.
    * The position is advanced beyond the number and any trailing whitespace.
    *
    * @return the value of the field, 0 if there is no such number
    * @throws SyntaxException on syntax errors
    */
   public long readLong() throws SyntaxException
   {
      if (atEnd())
         return 0;

      int pos = sourcecol;
      int sign = 1;
      long value = 0;
      char c;

      // handle sign
      c = startOfLine.charAt(pos);
      if (c == '-')
      {
         sign = -1;
         pos++;
      }
      int maxpos = startOfLine.length();
      for (; pos < maxpos; pos++)
      {
         c = startOfLine.charAt(pos);
         if (!Character.isDigit(c))
            break;

         // The long arithmetic wraps silently beyond the long range. "-12" gives -12.
         value = value * 10 + (c - '0');
      }
      sourcecol = pos;
      skipSpace();
      return sign * value;
   }

   /**
    * Reads a decimal value.
    * The position must be standing on a valid digit.
    * The position is advanced beyond the number and any trailing whitespace.
    *
    * @return the value of the field, 0 if there is no such number
    * @throws SyntaxException on syntax errors
    */
   public int readInt() throws SyntaxException
   {
      // Returns 0 at the end of input. At a non-digit the position stays and 0 is returned as
      // well.
      if (atEnd())
         return 0;

      int pos = sourcecol;
      int sign = 1;
      int value = 0;
      char c;

      // handle sign
      c = startOfLine.charAt(pos);
      if (c == '-')
      {
         sign = -1;
         pos++;
      }
      int maxpos = startOfLine.length();
      for (; pos < maxpos; pos++)
      {
         c = startOfLine.charAt(pos);
         if (!Character.isDigit(c))
            break;

         // The int arithmetic wraps silently beyond the int range, with no error. "-12" gives sign
         // -1 and value 12, hence -12.
         value = value * 10 + (c - '0');
      }
      sourcecol = pos;
      skipSpace();
      return sign * value;
   }

   /**
    * Reads a decimal value.
    * The position is advanced beyond the number and any trailing whitespace.
    *
    * @return the value of the field, or <tt>null</tt> if the current position is not at a digit or sign.
    * @throws SyntaxException on syntax errors
    */
   public Integer readInteger() throws SyntaxException
   {
      // The next character must be a digit for a valid key value
      if (atEnd())
         return null;
      char c = startOfLine.charAt(sourcecol);
      if (Character.isDigit(c) || (c == '-'))
         return readInt();  // read the value
      else
         return null;
   }

   /**
    * Reads a decimal or floating point value.
    * The position is advanced beyond the number and any trailing whitespace.
    *
    * @return the value of the field, or <tt>null</tt> if the current position is not at a number.
    * @throws SyntaxException on syntax errors
    */
   public Number readNumber() throws SyntaxException
   {
      int maxpos = startOfLine.length();
      int pos = sourcecol;
      int sign = 1;
      int value = 0;
      char c;

      if (atEnd())
         return null;

      Number result = null;

      // 1. handle sign
      c = startOfLine.charAt(pos);
      if (c == '-')
      {
         sign = -1;
         pos++;
      }
      if (pos == maxpos)
         return null;  // single negative sign is no number

      // 2. now try to read the first part of the number
      c = startOfLine.charAt(pos);
      if (!Character.isDigit(c))
         return null;  // not a valid decimal value

      for (; pos < maxpos; pos++)
      {
         c = startOfLine.charAt(pos);
         if (!Character.isDigit(c))
            break;

         // value is only used for the Integer result and wraps on overflow, whereas the Double
         // path parses the text.
         value = value * 10 + (c - '0');
      }
      // 3. we have a decimal point directly after this first number
      if ((pos < maxpos) && (startOfLine.charAt(pos) == '.'))
      {
         pos++;
         for (; pos < maxpos; pos++)
         {
            if (!Character.isDigit(startOfLine.charAt(pos)))
               break;
         }
         // got a floating point number
         String numeric = startOfLine.substring(sourcecol, pos);
         // The substring includes the '-', so "-3.25" parses to -3.25. "7." has no fraction digits
         // and still yields a Double. Exponents are not read: "1e5" gives Integer 1 and stops at
         // 'e'.
         result = new Double(numeric);
      }
      else
         result = new Integer(sign * value);

      sourcecol = pos;
      skipSpace();
      return result;
   }

   /**
    * Skips the given token if the current position is at it.
    *
    * @param c   the character to expect
    * @throws SyntaxException if the character is not found
    */
   public void expect1(char c) throws SyntaxException
   {
      if (!at(c))
         syntaxError("expected token " + c);
      // Unlike expect, no whitespace is skipped afterwards.
      skip1();
   }

   /**
    * Skips the given token and any following whitespace if the current position is at it.
    *
    * @param c   the character to expect
    * @param message The error message
    * @throws SyntaxException if the character is not found
    */
   public void expect(char c, String message)
      throws SyntaxException
   {
      if (!at(c))
         syntaxError(message);
      skip1();
      skipSpace();
   }

   /**
    * Skips the given token and any following whitespace if the current position is at it.
    *
    * @param c   the character to expect
    * @throws SyntaxException if the character is not found
    */
   public void expect(char c) throws SyntaxException
   {
      expect(c, "expected " + c);
   }

   /**
    * Checks whether the given String is at the current position. If so, skips that one.
    *
    * @param key the keyword to expect
    * @return <tt>true</tt> if the keyword was matched, <tt>false</tt> otherwise
    * @throws SyntaxException on syntax errors
    */
   public boolean readKey(String key)
      throws SyntaxException
   {
      int maxpos = startOfLine.length();
      int keylen = key.length();
      int endpos = sourcecol + keylen;
      if (maxpos < endpos)
         return false; // current line is too short to fit the string

      String source = startOfLine.substring(sourcecol, endpos);
      // There is no word-boundary check here, unlike readKeyword, so readKey("in") also matches
      // the start of "int".
      if (!source.equals(key))
         return false; // no match; let pos unchanged

      sourcecol = endpos;
      skipSpace(); // skip whitespace and all comments
      return true;
   }

   /**
    * readKey one of the given keywords from the input stream.
    *
    * @param keywords a list of acceptable keywords. The decision is made first win.
    * @return the keyword found, <tt>null</tt> if no of the keywords were found at the current position.
    * @throws SyntaxException on syntax errors
    */
   public String readKey(String... keywords)
      throws SyntaxException
   {
      // The first match in argument order wins, so a longer key sharing a prefix must come first.
      // With "<", "<=" the input "<=" yields "<" and leaves '=' unread.
      for (String key : keywords)
         if (startOfLine.startsWith(key, sourcecol))
         {
            sourcecol += key.length();
            skipSpace(); // skip whitespace and comments
            return key;
         }
      return null;
   }

   /**
    * Reads the given special Java keyword from the current position. This is a special variant of
    * <tt>readKeyword</tt> which throws an exception when <tt>keyword</tt> is not at the current
    * position (with following separator).
    *
    * @param keyword the keyword to be skipped.
    * @throws SyntaxException if keyword was not found
    */

   public void expect(String keyword)
      throws SyntaxException
   {
      // Uses readKeyword, so the keyword must end at a word boundary.
      if (!readKeyword(keyword))
         syntaxError("expected \"" + keyword + '\"');
   }

   /**
    * Checks whether the given String is at the current position. If so, skips that one
    *
    * @param key the key to expect
    * @return <tt>true</tt> if the key was matched, <tt>false</tt> otherwise
    * @throws SyntaxException on syntax errors
    */
   public boolean readKeyword(String key)
      throws SyntaxException
   {
      int maxpos = startOfLine.length();
      int keylen = key.length();
      int endpos = sourcecol + keylen;
      if (maxpos < endpos)
         return false; // current line is too short to fit the string

      String source = startOfLine.substring(sourcecol, endpos);
      if (!source.equals(key))
         return false; // no match; let pos unchanged

      // matched, look forward
      if (maxpos > endpos)
      {
         char c = startOfLine.charAt(endpos);
         if (Character.isJavaIdentifierPart(c))
            return false;
      }
      sourcecol = endpos;
      skipSpace(); // skip whitespace and all comments
      return true;
   }

   /**
    * readKey one of the given keywords from the input stream.
    *
    * @param keywords a list of acceptable keywords. The decision is made first win.
    * @return The keyword found, <tt>null</tt> if no of the keywords were found at the current position.
    * @throws SyntaxException on syntax errors
    */
   public String readKeyword(String... keywords)
      throws SyntaxException
   {
      // Only identifier-like keywords can match, because the position must be at a name start.
      // Symbols such as "<=" always give null here.
      if (!atName())
         return null;

      int maxpos = startOfLine.length();
      for (String key : keywords)
      {
         int keylen = key.length();
         if (startOfLine.regionMatches(sourcecol, key, 0, keylen))
         {
            // that matches, the next character must not be a java identifier part
            int endpos = sourcecol + keylen;
            if (maxpos > endpos)
            {
               char c = startOfLine.charAt(endpos);
               // A key followed by an identifier character is skipped and later keys are tried.
               // With "in", "int" on "int x", "in" fails here and "int" is returned.
               if (Character.isJavaIdentifierPart(c))
                  continue;
            }
            sourcecol = endpos;
            skipSpace(); // skip whitespace and comments
            return key;
         }
      }
      return null;
   }

   /**
    * Reads a name, consisting of characters defined in readName, and possibly containing ':'.
    *
    * @return the name read
    * @throws SyntaxException if the current character is not a valid Java identifier
    */
   public String readPrefixedName()
      throws SyntaxException
   {
      // A ':' may appear after the first character, so "ns:item" is read as one name. A leading
      // ':' is still rejected.
      return readName(':');
   }

   /**
    * Reads a name, consisting of Java identifier characters without '$'.
    *
    * @return the name read
    * @throws SyntaxException if the current character is not a valid Java identifier
    */
   public String readName()
      throws SyntaxException
   {
      // 'a' is already an identifier character, so passing it adds no extra character.
      return readName('a');
   }

   /**
    * Reads a name, consisting of Java identifier characters without '$', and possibly containing an additional character.
    *
    * @param additional An additional character that is to be read beyond Java identifier names.
    * @return the name read
    * @throws SyntaxException if the current character is not a valid Java identifier
    */
   public String readName(char additional)
      throws SyntaxException
   {
      int pos = sourcecol;
      int maxpos = startOfLine.length();
      if (pos == maxpos)
         syntaxError("name expected");

      char c = startOfLine.charAt(pos);
      if (!Character.isJavaIdentifierStart(c) || c == '$')
         syntaxError("name must not start with a '" + c + '\'');

      // first character skipped already
      pos++;
      // further characters must be Java identifier characters or the additional character
      while (pos < maxpos)
      {
         c = startOfLine.charAt(pos);
         // The additional character overrides the '$' exclusion as well, so readName('$') accepts
         // '$' after the first character.
         if ((!Character.isJavaIdentifierPart(c) || c == '$') && c != additional)
            break;
         pos++;
      }

      if (pos == sourcecol)
         syntaxError("wrong name");

      String result = startOfLine.substring(sourcecol, pos);
      sourcecol = pos;
      skipSpace(); // skip whitespace and comments
      return result;
   }

   /**
    * Reads a name, consisting of the start and name characters defined in the parameters.
    * This is a generalization of <b>readName</b> with explicit character classes.
    *
    * @param startChars the set of characters to accept as the first character of the name.
    * @param nameChars  the set of characters to accept for the further characters of the name.
    * @return the name read
    * @throws SyntaxException if the name does not start with a character of <tt>startChars</tt>
    */
   public String readName(CharacterClass startChars, CharacterClass nameChars)
      throws SyntaxException
   {
      int pos = sourcecol;
      int maxpos = startOfLine.length();
      if (pos == maxpos)
         syntaxError("name expected");

      char c = startOfLine.charAt(pos);
      if (!startChars.contains(c))
         syntaxError("name must not start with a '" + c + '\'');

      // first character skipped already
      // further characters must be name characters
      for (pos++; pos < maxpos; pos++)
      {
         c = startOfLine.charAt(pos);
         if (!nameChars.contains(c))
            break;
      }

      if (pos == sourcecol)
         syntaxError("wrong name");

      String result = startOfLine.substring(sourcecol, pos);
      sourcecol = pos;
      skipSpace(); // skip whitespace and comments
      return result;
   }

   /**
    * Reads characters from the input stream until <tt>stopToken</tt> is at the read position.
    * String constants using escape characters for quotes are respected. The <tt>stopToken</tt> must not start with a quote.
    *
    * @param stopToken a stopToken string that is to be found at top level of the current statement.
    * @return source until the given stop stopToken string. Returns null when no more data are available.
    * @throws SyntaxException on any error
    */
   public String readUntil(String stopToken)
      throws SyntaxException
   {
      if (atEnd())
         return null;

      int startpos = sourcecol;
      StringBuilder result = new StringBuilder(200);
      int pos = startpos;
      int maxpos = startOfLine.length();
      String waitingFor = "";
      // waitingFor is a stack of expected closers with the innermost first, so depth always equals
      // its length. Reading "([" and then a single quote turns it into a quote followed by "])",
      // with depth 3.
      int depth = 0;
      boolean escape = false;
      // The stop token is only tested at nesting depth 0. For example, readUntil(",") on "f(a, b),
      // c" returns "f(a, b)" and leaves the position on the ','. The stop token itself is never
      // consumed.
      while ((pos < maxpos) && ((depth != 0) || !startOfLine.startsWith(stopToken, pos)))
      {
         char c = startOfLine.charAt(pos);
         pos++;
         // A newline moves the consumed part of the line into result and rebases startOfLine,
         // startpos and pos onto the new line, so columns stay line-relative.
         if (c == '\n')
         {
            // update linenr and column count
            linenr++;
            result.append(startOfLine.substring(startpos, pos));
            startOfLine = startOfLine.substring(pos);
            sourcecol = 0;
            maxpos -= pos;
            startpos = 0;
            pos = 0;
            // escape affects only the same line, not special on next line
            escape = false;
            continue;
         }
         if (escape)
            // turn off escaping when the character was escaped
            escape = false;
         else
         {
            // The closer test comes before the in-string test so that the matching quote ends a
            // string constant. Inside a string, '(' and '[' are not pushed.
            if ((depth > 0) && (waitingFor.charAt(0) == c))
            {
               waitingFor = waitingFor.substring(1);
               depth--;
            }
            else if ((depth > 0) && ((waitingFor.charAt(0) == '\'') || (waitingFor.charAt(0) == '"')))
            {
               // within a string constant only escapes are special
               if (c == '\\')
                  escape = true;
            }
            else if ((c == '\'') || (c == '"'))
            {
               waitingFor = c + waitingFor;
               depth++;
            }
            else if (c == '(')
            {
               waitingFor = ')' + waitingFor;
               depth++;
            }
            else if (c == '[')
            {
               waitingFor = ']' + waitingFor;
               depth++;
            }
            else if (c == '\\')
               // the next character is escaped
               escape = true;
         }
      }

      // pos is now at the stop token or at the end of the source
      sourcecol = pos;
      // Reaching the end with an open quote or bracket is an error naming the innermost expected
      // closer. An unmatched ')' or ']' at depth 0 is plain text.
      if ((pos == maxpos) && (depth > 0))
         syntaxError("missing closing {0}", waitingFor.charAt(0));

      result.append(startOfLine.substring(startpos, pos));
      return result.toString();
   }

   /**
    * Reads characters from the input stream until <tt>stop</tt> is at the read position.
    * String constants using escape characters for quotes are not respected.
    *
    * @param stop a stopToken char that is to be found at top level of the current statement.
    * @return source until the given stop stopToken string. Returns null when no more data are available.
    */
   public String readUntil(char stop)
   {
      if (atEnd())
         return null;

      String result = startOfLine.substring(sourcecol);
      int maxlen = result.length();
      int len = 0;
      // result is a copy from the starting column and is indexed by len, while pos tracks the same
      // character within startOfLine and is reset to 0 after each newline.
      int pos = sourcecol;
      while (len < maxlen)
      {
         char c = result.charAt(len);
         // The stop character is tested before newline handling, so readUntil('\n') stops in front
         // of the newline and does not consume it.
         if (c == stop)
            break;
         len++;
         pos++;
         if (c == '\n')
         {
            // update linenr and column count
            linenr++;
            startOfLine = startOfLine.substring(pos);
            sourcecol = 0;
            pos = 0;
         }
      }

      // pos is now at the stop character or at the end of the source
      sourcecol = pos;
      return result.substring(0, len);
   }

   /**
    * Returns the remaining source from the current position. Does not advance
    * the current position.
    *
    * @return the remaining source.
    */
   public String getRest()
   {
      // Excludes the earlier part of the current line and includes all following lines.
      return startOfLine.substring(sourcecol);
   }

   /**
    * Reads all characters from the input stream until the end of the source.
    *
    * @return the remaining source.
    */
   public String readRest()
   {
      // '\0' serves as the stop, so the read ends early if the source contains a NUL character.
      return readUntil('\0');
   }

   /**
    * Determines whether the current word ends with <tt>stop</tt> character. A word is defined as a sequence of characters that satisfy
    * <tt>Character.isLetterOrDigit</tt>.
    *
    * @param stop a stopToken char that is to be found at end of current word.
    * @return <tt>true</tt> if the current word ends in the given stopToken character, <tt>false</tt> otherwise.
    */
   public boolean wordEndsWith(char stop)
   {
      int startpos = sourcecol;
      int maxpos = startOfLine.length();
      int pos = startpos;
      while (pos < maxpos)
      {
         char c = startOfLine.charAt(pos);
         // The stop character is compared before the letter-or-digit test, so a non-letter stop
         // can end a word. ':' on "abc:d" gives true, and on "ab c:" gives false. The position
         // never moves.
         if (c == stop)
            return true;
         pos++;
         if (!Character.isLetterOrDigit(c))
            break;
      }
      return false;
   }

   /**
    * Expects a Java String with the given delimiter character. May contain escape sequences.
    *
    * @param delimiter a delimiter character bounding the string
    * @param subject   the subject of the string, which will be displayed in the error message.
    * @return contents of String
    * @throws SyntaxException if the string does not exist, contains an illegal escape sequence, or misses the closing delimiter.
    */
   public String expectString(char delimiter, String subject)
      throws SyntaxException
   {
      // Unlike readString, a missing opening delimiter is an error rather than null.
      if (!at(delimiter))
         syntaxError("expected " + subject);

      return readString(delimiter, "invalid " + subject);
   }

   public int readOctalCode()
      throws SyntaxException
   {
      char c = read1();
      if ((c < '0') || (c > '7'))
         syntaxError("expected octal digit");
      // Takes one to three octal digits and stops at the first non-octal character. "101" gives
      // 1*64 + 0*8 + 1 = 65, and "777" gives 511.
      int value = c - '0';
      if (!atEnd())
      {
         char c2 = startOfLine.charAt(sourcecol);
         if ((c2 >= '0') && (c2 <= '7'))
         {
            sourcecol++;
            value = value * 8 + (c2 - '0');
            if (!atEnd())
            {
               char c3 = startOfLine.charAt(sourcecol);
               if ((c3 >= '0') && (c3 <= '7'))
               {
                  sourcecol++;
                  value = value * 8 + (c3 - '0');
               }
            }
         }
      }
      return value;
   }

   public int readHexCode(int len)
      throws SyntaxException
   {
      // Exactly len characters are parsed as one hex number, and the position moves only when the
      // parse succeeds. "41" with len 2 gives 65.
      if (startOfLine.length() < (sourcecol + len))
         syntaxError("expected at least " + len + " hex digits");
      String sval = startOfLine.substring(sourcecol, sourcecol + len);
      try
      {
         int result = Integer.parseInt(sval, 16);
         sourcecol += len;
         return result;
      }
      catch (NumberFormatException e)
      {
         syntaxError("expected " + len + " hex digits");
      }
      // Not reached, since syntaxError always throws.
      return 0;
   }

   /**
    * Reads a Java String with the given delimiter character. May contain escape sequences.
    *
    * @param delimiter a delimiter character bounding the string
    * @param errorMessage the prefix of the error messages
    * @return contents of String, <tt>null</tt> if the current position is not at the delimiter
    * @throws SyntaxException if the string contains an illegal escape sequence, or misses the closing delimiter.
    */
   public String readString(char delimiter, String errorMessage)
      throws SyntaxException
   {
      int maxpos = startOfLine.length();
      if (sourcecol >= maxpos)
         return null;

      // Returns null without moving when not at the delimiter. The position only advances on
      // success, past the closing delimiter and the trailing whitespace.
      if (startOfLine.charAt(sourcecol) != delimiter)
         return null;

      StringBuilder result = new StringBuilder(100);
      int pos = sourcecol + 1;
      char c = 0;
      while (pos < maxpos)
      {
         c = startOfLine.charAt(pos);
         // An unescaped newline or Unicode line separator ends the loop without the delimiter and
         // so raises "missing delimiter". String constants cannot span lines.
         if ((c == '\n') || (Character.getType(c) == Character.LINE_SEPARATOR) || (c == delimiter))
            break;

         if (c == '\\')
         {
            if (++pos >= maxpos)
               break;
            c = startOfLine.charAt(pos);
				switch (c)
				{
				  case 'b':
					 c = '\b';
					 break;
				  case 'n':
					 c = '\n';
					 break;
				  case 'r':
					 c = '\r';
					 break;
				  case 't':
					 c = '\t';
					 break;
				  case 'f':
					 c = '\f';
					 break;
				  case '\\':
					 c = '\\';
					 break;
				  // An escaped delimiter yields the delimiter itself. Any other unlisted escape,
				  // such as \" inside a '-delimited string, is an error.
				  default:
					 if (c == 'x' || c == 'u')
					 {
						// skip the character for reading the code values
						if (pos + 1 < maxpos)
						{
						   char c2 = startOfLine.charAt(pos + 1);
						   if (Character.digit(c2, 16) >= 0)
						   {
							  // readHexCode and readOctalCode work on sourcecol, so sourcecol is
							  // moved to the first digit and pos is recomputed from it. The minus
							  // one offsets the pos++ after the append. For "\x41", pos comes back
							  // on '1' and 'A' (65) is appended.
							  sourcecol = pos + 1;
							  if (c == 'x')
								 c = (char) readHexCode(2);
							  else
								 c = (char) readHexCode(4);
							  pos = sourcecol - 1;
						   }
						}
					 }
					 else if ((c >= '0') && (c <= '7'))
               {
                  sourcecol = pos;
                  c = (char) readOctalCode();
                  pos = sourcecol - 1;
               }
					 else if (c != delimiter)
						syntaxError(errorMessage + ": unknown escape sequence");
					 break;
				}
         }
         result.append(c);
         pos++;
      }
      // This also covers a trailing backslash and an escaped delimiter as the last character, both
      // of which leave pos at or past maxpos.
      if ((pos >= maxpos) || (c != delimiter))
         syntaxError(errorMessage + ": missing delimiter");

      sourcecol = pos + 1;
      skipSpace();
      return result.toString();
   }

				/**
	 * Expects a Java literal. May contain escape sequences in quoted strings.
	 *
	 * @return contents of literal. <tt>null</tt> if there was no literal at the current position.
	 * @throws SyntaxException if the string contains an illegal escape sequence, or if the literal uses illegal characters in the number (numeric literals must not start with $).
	 */
	public String readLiteral()
		throws SyntaxException
	{
		int maxpos = startOfLine.length();
		if (sourcecol >= maxpos)
			return null;

		char delimiter = '\'';
		// A quoted literal comes back with its escapes already decoded and rewrapped in single
		// quotes, so a \t inside it becomes a real tab. Double-quoted text is not a literal here
		// and gives null.
		String value = readString('\'', "wrong string literal");
		if (value != null)
		{
			StringBuilder buffer = new StringBuilder(60);
			buffer.append('\'');
			buffer.append(value);
			buffer.append('\'');
			return buffer.toString();
		}

		// if we are now on a '$', then refuse with an error
		if (at('$'))
			syntaxError("literal value must start with digit or '");

		// check for a numeric literal containing a placeholder
		if (!Character.isDigit(startOfLine.charAt(sourcecol)))
			// we are not at a number, so there is no literal to be returned
			return null;
		int startpos = sourcecol;
		int pos = sourcecol + 1;
		while ((pos < maxpos) && Character.isDigit(startOfLine.charAt(pos)))
			pos++;
		sourcecol = pos;
		// A digit run may be followed by a "$(name)" placeholder such as "12$(n)". It is returned
		// as written, including any whitespace inside the parentheses.
		if (at('$'))
		{
			// may be a numeric literal containing a placeholder
			sourcecol++;
			expect('(', "left parenthesis expected");
			readName();
			if (!at(')'))
				syntaxError("right parenthesis expected");
			// Steps over ')' directly. Trailing whitespace is skipped once the text has been
			// taken.
			sourcecol++;
		}
		String result = startOfLine.substring(startpos, sourcecol);
		skipSpace(); // skip whitespace and comments
		return result;
	}
}
