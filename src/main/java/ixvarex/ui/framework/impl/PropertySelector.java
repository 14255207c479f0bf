package ixvarex.ui.framework.impl;

import java.beans.PropertyEditorSupport;
import java.util.Arrays;

/**
 * Property editor that selects the value of a property from a fixed set of values.
 */
public class PropertySelector extends PropertyEditorSupport
{
    private final Object[] values;


    /**
     * @param values the selectable values; the first one is selected initially
     */
    public PropertySelector(Object[] values)
    {
        this.values = values.clone();
        if (values.length > 0)
        {
            super.setValue(values[0]);
        }
    }


    /**
     * @return the selected value
     */
    @Override
    public Object getValue()
    {
        return super.getValue();
    }


    /**
     * Selects a value; only one of the selectable values (or null) is accepted.
     */
    @Override
    public void setValue(Object value)
    {
        if (value != null && !Arrays.asList(values).contains(value))
        {
            throw new IllegalArgumentException("not a selectable value: " + value);
        }
        super.setValue(value);
    }


    /**
     * @return the texts of the selectable values
     */
    @Override
    public String[] getTags()
    {
        String[] tags = new String[values.length];
        for (int i = 0; i < values.length; i++)
        {
            tags[i] = String.valueOf(values[i]);
        }
        return tags;
    }


    @Override
    public String getAsText()
    {
        Object value = getValue();
        return value == null ? null : value.toString();
    }


    /**
     * Selects the value whose text is given.
     */
    @Override
    public void setAsText(String text)
    {
        for (Object value : values)
        {
            if (String.valueOf(value).equals(text))
            {
                setValue(value);
                return;
            }
        }
        throw new IllegalArgumentException("not a selectable value: " + text);
    }
}
