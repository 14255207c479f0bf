package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Text template with <code>${name}</code> placeholders; the template is parsed once and
 * {@link #buildText(Map)} fills in the values of the variables.
 * <p>
 * A placeholder whose variable is not known is kept as it is. <code>$$</code> stands for a single
 * <code>$</code>.
 */
public class ParameterParser
{
    /** the literal text parts and variable names, in the order of the template */
    private final List<Part> parts = new ArrayList<Part>();

    private final String template;

    /**
     * Parses a template.
     *
     * @param template the template text, may be <code>null</code>
     * @throws ConfigurationException if a placeholder is not closed or has no name
     */
    public ParameterParser(String template) throws ConfigurationException
    {
        this.template = template;
        if (template != null)
        {
            parse(template);
        }
    }

    private void parse(String text) throws ConfigurationException
    {
        StringBuilder literal = new StringBuilder();
        int pos = 0;
        int length = text.length();
        while (pos < length)
        {
            char c = text.charAt(pos);
            if (c == '$' && pos + 1 < length && text.charAt(pos + 1) == '$')
            {
                literal.append('$');
                pos += 2;
            }
            else if (c == '$' && pos + 1 < length && text.charAt(pos + 1) == '{')
            {
                int end = text.indexOf('}', pos + 2);
                if (end < 0)
                {
                    throw new ConfigurationException("unterminated placeholder at position " + pos + " in: " + text);
                }
                String name = text.substring(pos + 2, end).trim();
                if (name.length() == 0)
                {
                    throw new ConfigurationException("empty placeholder at position " + pos + " in: " + text);
                }
                if (literal.length() > 0)
                {
                    parts.add(new Part(literal.toString(), false));
                    literal.setLength(0);
                }
                parts.add(new Part(name, true));
                pos = end + 1;
            }
            else
            {
                literal.append(c);
                pos++;
            }
        }
        if (literal.length() > 0)
        {
            parts.add(new Part(literal.toString(), false));
        }
    }

    /**
     * Builds the text of the template with the values of the given variables.
     *
     * @param variables the variable values by name
     * @return the resulting text, or <code>null</code> if the template is <code>null</code>
     */
    public String buildText(Map<String, Object> variables)
    {
        if (template == null)
        {
            return null;
        }
        StringBuilder result = new StringBuilder(template.length() + 32);
        for (Part part : parts)
        {
            if (!part.variable)
            {
                result.append(part.text);
            }
            else if (variables != null && variables.containsKey(part.text))
            {
                Object value = variables.get(part.text);
                result.append(value == null ? "" : value.toString());
            }
            else
            {
                result.append("${").append(part.text).append('}');
            }
        }
        return result.toString();
    }

    @Override
    public String toString()
    {
        return template;
    }

    /** one literal text or variable reference of the template */
    private static final class Part
    {
        private final String text;
        private final boolean variable;

        Part(String text, boolean variable)
        {
            this.text = text;
            this.variable = variable;
        }
    }
}
