package ixvarex.alert.server.decl.monitor.data.actions;

import java.util.List;

/**
 * Transfer object of the alert action running user defined Java code.
 */
public class JavaActionData extends ActionData
{
    private static final long serialVersionUID = 1L;

    /** Java source code of the action */
    private String code;

    /** imports the source code needs */
    private List<String> imports;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public JavaActionData()
    {
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public List<String> getImports()
    {
        return imports;
    }

    public void setImports(List<String> imports)
    {
        this.imports = imports;
    }
}
