/*
 * Represents a set of characters as 256 membership flags for code points 0 to 255, plus one flag
 * that stands for every character above 255. It parses bracket-style ranges such as "a-z0-9" from
 * a SourcePos into such sets, and toString writes a set back in the same syntax, merging runs of
 * members into ranges. or, and and not change the receiver in place, so clone first to keep the
 * original. add, addRange and not all skip code point 0.
 */
package emds.util;

import emds.epi.decl.exceptions.SyntaxException;

import java.util.Arrays;

public class CharacterClass
{
    /**
     * Set by the static block below to every code point from 0 to 255 that is not an ISO control
     * character, with the flag for higher characters left false.
     */
    public static CharacterClass CHR;

    /**
     * Appends the closing "]" here, so callers pass only the inner part, such as "a-c_".
     */
    public static CharacterClass parseCharacterRange(String range) throws SyntaxException
    {
        SourcePos pos = new SourcePos(range + ']', 1);
        
        return parseCharacterRange(pos);
    }


    /**
     * ch is the character already read. After a backslash the next character is read: r, n, t and
     * f map to control characters, x takes its value from readHexCode(2) and rejects 0, and any
     * other escaped character, such as "]", stands for itself. Results at or above 0x100 are
     * rejected.
     */
    private static char parseChar(SourcePos pos, char ch) throws SyntaxException
    {
        if (ch == '\\')
        {
            ch = pos.read1();
            switch (ch)
            {
	            case 'r':
	                ch = '\r';
	                break;
	
	            case 'n':
	                ch = '\n';
	                break;
	
	            case 't':
	                ch = '\t';
	                break;
	
	            case 'f':
	                ch = '\f';
	                break;
	
	            case 'x':
	                ch = (char)pos.readHexCode(2);
	                if (ch == 0)
	                {
	                    pos.syntaxError("character with code 0 is not valid");
	                }
	                break;
            }
        }

        if (ch >= 0x100)
        {
            pos.syntaxError("in character definition only latin1 characters are allowed");
        }

        return ch;
    }


    /**
     * Collects characters until the position is at "]". A raw "-" after a single character starts
     * a range that includes both ends, so "a-d" adds a, b, c and d. After a range hasLast is
     * reset, so in "a-c-e" the second "-" is a literal. An escaped "\-" is tested as the raw
     * backslash, so it is always literal.
     */
    public static CharacterClass parseCharacterRange(SourcePos pos) throws SyntaxException
    {
        CharacterClass cc = new CharacterClass();
        char last = 0;
        boolean hasLast = false;
        while (!pos.at(']'))
        {
            char ch = pos.read1();
            char c = parseChar(pos, ch);
            if (ch == '-' && hasLast)
            {
                ch = pos.read1();
                c = parseChar(pos, ch);
                // A "-" directly before the closing bracket is a literal minus. read1 has already
                // consumed the bracket, so the method returns here instead of reaching expect.
                if (c == ']')
                {
                    // am Ende;
                    cc.add('-');
                    pos.skipSpace();
                    return cc;
                }
                else if (c <= last)
                {
                    pos.syntaxError("in character class range [" + c + "] must be higher than [" + last + "]");
                }
                // last was already added as a single character, so adding it again changes
                // nothing.
                for (char ic = last; ic <= c; ic++)
                {
                    cc.add(ic);
                }
                hasLast = false;
            }
            else
            {
                cc.add(c);
                last = c;
                hasLast = true;
            }
        }

        pos.expect(']', "character range must be closed by bracket");
        return cc;
    }


    /**
     * Indexed by code point. contains answers for code points above 255 from containsUnicode
     * instead.
     */
    private boolean[] members = new boolean[256];
    private boolean containsUnicode = false;

    static
    {
        CharacterClass cls = new CharacterClass();
        for (int i = 0; i < 256; i++)
        {
            if (!Character.isISOControl(i))
            {
                cls.members[i] = true;
            }
        }
        CHR = cls;
    }


    private CharacterClass(boolean[] members, boolean containsUnicode)
    {
        this.members = members;
        this.containsUnicode = containsUnicode;
    }

    /**
     * Escapes one code point for toString. Whitespace other than space becomes \t, \r, \n or \x
     * with hex digits, other ISO control characters become \x with hex digits, and the syntax
     * characters \ - [ ] get a leading backslash.
     */
    private static void addChar(StringBuilder buffer, int codePoint)
    {
        char c = (char)codePoint;
        if (Character.isWhitespace(codePoint) && c != ' ')
        {
            switch (c)
            {
	            case '\t':
	                buffer.append("\\t");
	                break;
	            case '\r':
	                buffer.append("\\r");
	                break;
	            case '\n':
	                buffer.append("\\n");
	                break;
	            default:
	                buffer.append("\\x");
	                buffer.append(Integer.toHexString(codePoint));
            }
        }
        else if (Character.isISOControl(codePoint))
        {
            buffer.append("\\x");
            buffer.append(Integer.toHexString(codePoint));
        }
        else
        {
            if (c == '\\' || c == '-' || c == '[' || c == ']')
            {
                buffer.append('\\');
            }
            buffer.append(c);
        }
    }


    @Override
    public String toString()
    {
        // Scans the flags once, keeping the start of the current run of members in startIndex (-1
        // when there is none). When a run ends it writes either the single character or
        // "first-last", so members a, b, c and x give "[a-cx]".
        StringBuilder buffer = new StringBuilder(40);
        buffer.append('[');
        int startIndex = -1;
        int index = 0;
        for (boolean member : this.members)
        {
            if (startIndex >= 0)
            {
                if (!member)
                {
                    int endIndex = index - 1;
                    addChar(buffer, startIndex);
                    if (endIndex > startIndex)
                    {
                        buffer.append("-");
                        addChar(buffer, endIndex);
                    }
                    startIndex = -1;
                }
            }
            else
            {
                if (member)
                {
                    startIndex = index;
                }
            }
            index++;
        }
        // Writes out a run that reaches code point 255, because the loop closes runs only when it
        // meets a non-member.
        if (startIndex >= 0)
        {
            int endIndex = index - 1;
            addChar(buffer, startIndex);
            if (endIndex > startIndex)
            {
                buffer.append("-");
                addChar(buffer, endIndex);
            }
        }
        buffer.append(']');
        return buffer.toString();
    }


    @Override
    public CharacterClass clone()
    {
        // The flag array is copied, so or, and and not on the clone leave this instance unchanged.
        return new CharacterClass(this.members.clone(), this.containsUnicode);
    }


    public void or(CharacterClass cc)
    {
        for (int i = 0; i < 256; i++)
        {
            if (cc.members[i])
            {
                this.members[i] = true;
            }
        }
        containsUnicode = containsUnicode || cc.containsUnicode;
    }


    public void and(CharacterClass cc)
    {
        for (int i = 0; i < 256; i++)
        {
            if (!cc.members[i])
            {
                this.members[i] = false;
            }
        }
        // The flag for characters above 255 stays set only if both sets have it.
        containsUnicode = this.containsUnicode && cc.containsUnicode;
    }


    /**
     * Flips flags 1 to 255 and the flag for higher characters but leaves code point 0 as it is, so
     * applying not twice restores the set.
     */
    public void not()
    {
        for (int i = 1; i < 256; i++)
        {
            this.members[i] = !this.members[i];
        }
        containsUnicode = !containsUnicode;
    }


    /**
     * A character above 255 in values makes add index past the array and throw
     * ArrayIndexOutOfBoundsException.
     */
    public CharacterClass(String values)
    {
        for (int i = 0; i < values.length(); i++)
        {
            add(values.charAt(i));
        }
    }


    public CharacterClass(int first, int last)
    {
        addRange(first, last);
    }

    public CharacterClass()
    {}


    public void addRange(int first, int last)
    {
        // Raising first to 1 keeps code point 0 out. When last is below first nothing is added,
        // and a last above 255 makes the array index fail.
        if (first < 1)
        {
            first = 1;
        }
        for (int i = first; i <= last; i++)
        {
            this.members[i] = true;
        }
    }


    public void add(char c)
    {
        int idx = c;
        if (idx > 0)
        {
            this.members[idx] = true;
        }
    }


    public boolean contains(char c)
    {
        int i = c;
        if (i > 0xff)
        {
            return containsUnicode;
        }
        else
        {
            return this.members[i];
        }
    }

    /**
     * Hashes only the flag array, which equal instances always share, so this agrees with equals.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(this.members);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof CharacterClass)
        {
            CharacterClass other = (CharacterClass)obj;
            if (this.containsUnicode != other.containsUnicode)
            {
                return false;
            }
            if (Arrays.equals(members, other.members))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
}
