package emds.epi.decl.validation;

import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the findings of a scenario validation: each with its severity, the scenario element it
 * is about, an optional detail object, the checked property and a message.
 */
public class ValidationResult
{
    private final List<Entry> entries = new ArrayList<Entry>();

    /**
     * Adds a finding.
     *
     * @param type severity
     * @param element reference of the element the finding is about
     * @param detail optional object within the element the finding is about (may be null)
     * @param property name of the checked property or part
     * @param message description of the finding
     */
    public void addResult(ValidationType type, Reference<?> element, Object detail, String property, String message)
    {
        entries.add(new Entry(type, element, detail, property, message));
    }

    /**
     * Returns all findings in the order they were added.
     */
    public List<Entry> getEntries()
    {
        return Collections.unmodifiableList(entries);
    }

    /**
     * One finding of a validation.
     */
    public static class Entry
    {
        private final ValidationType type;

        private final Reference<?> element;

        private final Object detail;

        private final String property;

        private final String message;

        public Entry(ValidationType type, Reference<?> element, Object detail, String property, String message)
        {
            this.type = type;
            this.element = element;
            this.detail = detail;
            this.property = property;
            this.message = message;
        }

        public ValidationType getType()
        {
            return type;
        }

        public Reference<?> getElement()
        {
            return element;
        }

        public Object getDetail()
        {
            return detail;
        }

        public String getProperty()
        {
            return property;
        }

        public String getMessage()
        {
            return message;
        }

        @Override
        public String toString()
        {
            return type + " " + element + " " + property + ": " + message;
        }
    }
}
