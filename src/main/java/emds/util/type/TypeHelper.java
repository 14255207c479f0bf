package emds.util.type;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper functions on lists of {@link Parameter}s: copying, filtering by usage, sorting,
 * lookup by name and translation of their message type references.
 */
public class TypeHelper
{
    /** Filter: the parameters passed in (usage INPUT or IN_OUT). */
    public static final int INPUT_FILTER = 1;

    /** Filter: the parameters handed out (usage OUTPUT or IN_OUT). */
    public static final int OUTPUT_FILTER = 2;

    /**
     * Filter: the parameters a service interface keeps: every parameter with a name and a usage,
     * each name and usage only once (the first one wins).
     */
    public static final int SERVICE_INTERFACE = 3;

    private TypeHelper()
    {
    }

    /**
     * Copies a parameter list; each parameter is cloned.
     *
     * @param parameters the list to copy, may be null.
     * @return the copy, or null if parameters is null.
     */
    public static List<Parameter> cloneParameterList(List<Parameter> parameters)
    {
        if (parameters == null)
        {
            return null;
        }
        List<Parameter> result = new ArrayList<Parameter>(parameters.size());
        for (Parameter parameter : parameters)
        {
            result.add(parameter == null ? null : parameter.clone());
        }
        return result;
    }

    /**
     * Selects the parameters a filter accepts, in their order.
     *
     * @param parameters the parameters, may be null (gives an empty list).
     * @param filter {@link #INPUT_FILTER}, {@link #OUTPUT_FILTER} or {@link #SERVICE_INTERFACE}.
     * @param clone true to return clones of the parameters, false to return the parameters themselves.
     * @return a new list with the selected parameters.
     */
    public static List<Parameter> filterParameters(List<Parameter> parameters, int filter, boolean clone)
    {
        List<Parameter> result = new ArrayList<Parameter>();
        if (parameters == null)
        {
            return result;
        }
        for (Parameter parameter : parameters)
        {
            if (parameter == null || !accepts(parameter, filter, result))
            {
                continue;
            }
            result.add(clone ? parameter.clone() : parameter);
        }
        return result;
    }

    private static boolean accepts(Parameter parameter, int filter, List<Parameter> selected)
    {
        Parameter.UsagePattern usage = parameter.getUsagePattern();
        switch (filter)
        {
            case INPUT_FILTER:
                return usage != null && usage.isInput();
            case OUTPUT_FILTER:
                return usage != null && usage.isOutput();
            case SERVICE_INTERFACE:
                if (usage == null || parameter.getName() == null)
                {
                    return false;
                }
                for (Parameter other : selected)
                {
                    if (parameter.getName().equals(other.getName()) && usage == other.getUsagePattern())
                    {
                        return false;
                    }
                }
                return true;
            default:
                throw new IllegalArgumentException("unknown parameter filter " + filter);
        }
    }

    /**
     * Returns the parameters sorted by name (a new list; the given one stays as it is).
     *
     * @param parameters the parameters, may be null (gives an empty list).
     * @return the sorted list.
     */
    public static List<Parameter> sortParameters(List<Parameter> parameters)
    {
        List<Parameter> result = new ArrayList<Parameter>();
        if (parameters != null)
        {
            result.addAll(parameters);
        }
        Collections.sort(result, new Comparator<Parameter>()
        {
            @Override
            public int compare(Parameter p1, Parameter p2)
            {
                String n1 = p1.getName() == null ? "" : p1.getName();
                String n2 = p2.getName() == null ? "" : p2.getName();
                return n1.compareTo(n2);
            }
        });
        return result;
    }

    /**
     * Finds a parameter by name.
     *
     * @param parameters the parameters, may be null.
     * @param name the name.
     * @return the first parameter of that name, or null.
     */
    public static Parameter containsParameter(List<Parameter> parameters, String name)
    {
        if (parameters == null || name == null)
        {
            return null;
        }
        for (Parameter parameter : parameters)
        {
            if (parameter != null && name.equals(parameter.getName()))
            {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Replaces the message type references of the parameters by their translations.
     *
     * @param parameters the parameters, may be null.
     * @param translator the reference translator.
     * @throws TechnicalException if the translator must translate a reference and cannot.
     */
    @SuppressWarnings("unchecked")
    public static void changeParameterReferences(List<Parameter> parameters, ReferenceTranslator translator)
            throws TechnicalException
    {
        if (parameters == null)
        {
            return;
        }
        for (Parameter parameter : parameters)
        {
            if (parameter != null && parameter.getMessageType() != null)
            {
                parameter.setMessageType(
                        (Reference<MessageType>) translator.translateReference(parameter.getMessageType()));
            }
        }
    }
}
