/*
 * Pairs a reflected field with a Type supplied alongside it; both are fixed at construction and
 * returned unchanged.
 */
package emds.webservice.type;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

public class ClassField
{
    private Field field;
    private Type containerType;
    
    public ClassField(Field field, Type containerType)
    {
        this.field=field;
        this.containerType=containerType;
    }

    public Field getField()
    {
        return field;
    }
    public Type getContainerType()
    {
        return containerType;
    }
    
    
}
