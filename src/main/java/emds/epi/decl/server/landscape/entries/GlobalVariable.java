/*
 * Holds a global variable as a string value plus a type index into VALUE_TYPES: text, e-mail list,
 * URL or integer. intSetProperties applies the value and type from a property list, then validates
 * the pair and restores the previous state if validation fails. getVariableValue converts the
 * stored string into a URL or Integer according to the type.
 */
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.impl.landscapedirectory.EnvironmentHelper;
import emds.util.LocalizedStringRepository;
import emds.util.WebUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class GlobalVariable extends EnvironmentEntry
{
    private static final String PROP_VALUE = "VALUE";
    private static final String PROP_VALUE_TYPE = "TYPE";
    private String value;
    private int valueType;
    /**
     * Labels indexed by the int constants below; valueType must stay within 0..3 because
     * intAddProperties indexes this array with it.
     */
    static final String VALUE_TYPES[] = { "Text", "EMail-Addresses", "URL", "Integer" };
    static final int TYPE_STRING = 0;
    static final int EMAIL_ADRESSES = 1;
    static final int URL_TYP = 2;
    static final int INTEGER = 3;
    public static final String VAR_TYPE_NAME = "Global variable";


    public GlobalVariable(String processSenarioID, long ID)
    {
        super(processSenarioID, ID);
    }

    @Override
    public void copyState(EnvironmentEntry target) throws EpiBaseException
    {
        super.copyState(target);

        // The cast requires target to be a GlobalVariable, otherwise ClassCastException is thrown.
        GlobalVariable targetEntry = (GlobalVariable) target;

        targetEntry.valueType = this.valueType;
        targetEntry.value = this.value;
    }
    public String getAddressInfo()
    {
        return this.value;
    }

    @Override
    public void intAddProperties(List<LandscapeEntryValue> props) throws EpiBaseException
    {
        props.add(new LandscapeEntryValue( PROP_VALUE, this.value, "Current value of the global variable",
        		0, false));
        // The default valueType of 0 is shown as "Text".
        props.add(new LandscapeEntryValue( PROP_VALUE_TYPE, VALUE_TYPES[this.valueType], "Variable type",
        		2, EnvironmentHelper.buildOptions(false, VALUE_TYPES), false));
    }
    public void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException
    {
        // The previous value and type are kept so that a failed validation can restore both.
        String origValue = this.value;
        int origType = this.valueType;
        for (LandscapeEntryValue entry : properties)
        {
            if (entry.getName().equals(PROP_VALUE))
            {
                setValue(entry.getValue());
            }
            else if (entry.getName().equals(PROP_VALUE_TYPE))
            {
                // The label is matched against VALUE_TYPES, and a label that matches none leaves
                // the type unchanged.
                for( int i = 0; i < VALUE_TYPES.length; i++)
                {
                    if( entry.getValue().equals(VALUE_TYPES[i]))
                        setValueType(i);
                }
            }
        }

        // Validation runs only after all entries are applied, so value and type are checked as a
        // pair, e.g. value "42" with type "Integer" passes even if the old type was URL.
        String validate = validateValue();
        if( validate != null)
        {
            this.value = origValue;
            this.valueType = origType;
            throw new ConfigurationException(LocalizedStringRepository.get( "exception.failed_to_validate_variable_value_{0}", new Object[]{validate}));
        }
    }
    public String getValue()
    {
        return value;
    }
    /**
     * Returns a URL for URL_TYP, an Integer for INTEGER, and the raw String for every other type,
     * including the e-mail list.
     */
    public Object getVariableValue() throws EpiBaseException
    {
        switch( valueType)
        {
        case URL_TYP:
            try
            {
                return new URL( this.value);
            }
            catch (MalformedURLException e)
            {
                throw new ConfigurationException("Invalid URL-Format", e);
            }

        case INTEGER:
            try
            {
                return new Integer(this.value);
            }
            catch( NumberFormatException e)
            {
                throw new ConfigurationException("Invalid number format", e);
            }

        default:
            return value;
        }
    }
    public void setValue(String value)
    {
        this.value = value;
    }
    public int getValueType()
    {
        return valueType;
    }
    public void setValueType(int valueType)
    {
        this.valueType = valueType;
    }
    /**
     * Returns null when the value fits the type, otherwise a message: text always passes, integers
     * must parse with Integer.parseInt, URLs must construct as java.net.URL, and e-mail lists must
     * pass WebUtil.areValidEmailAddresses.
     */
    public String validateValue()
    {
        if( valueType == TYPE_STRING)
        {
            return null;
        }
        else if( valueType == INTEGER)
        {
            try
            {
                Integer.parseInt( this.value);
            }
            catch( NumberFormatException e)
            {
                return "Invalid number format";
            }
        }
        else if( valueType == URL_TYP)
        {
            try
            {
                new URL( this.value);
            }
            catch (MalformedURLException e)
            {
                return "Invalid URL-Format";
            }
        }
        else if( valueType == EMAIL_ADRESSES)
        {
            if( !WebUtil.areValidEmailAddresses(this.value))
                return "List of email addresses is invalid";
        }

        return null;
    }
}
