package emds.util;

import java.util.LinkedHashMap;

/**
 * Map of named string properties, the value class of the process variable type "PropertyMap".
 */
public class PropertyMap extends LinkedHashMap<String, String>
{
    private static final long serialVersionUID = 1L;
}
