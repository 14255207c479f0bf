/*
 * Loop variant that holds three script expressions for init, check and increment, plus script
 * settings: a jar reference, imports, a script ID and a string map. It is a plain holder with no
 * logic. Each setter stores its argument as given and each getter returns it, with no copying or
 * validation.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;

import java.util.Map;

public class ScriptLoop extends Loop
{
    /**
     * Kept as raw strings; nothing here parses or checks them, and each stays null until set.
     */
    private String initExpression;
    private String checkExpression;
    private String incrementExpression;

    // Script-Eigenschaften
    private Reference<JarFile> jarFile;
    private String importStatement;
    private String setScriptID;
    private boolean keepParentNode;
    /**
     * Null until setScriptProps is called; the caller's map object itself is stored and later
     * returned.
     */
    private Map<String, String> scriptProps;

    public String getInitExpression()
    {
        return initExpression;
    }

    public void setInitExpression( String initExpression )
    {
        this.initExpression = initExpression;
    }

    public String getCheckExpression()
    {
        return checkExpression;
    }

    public void setCheckExpression( String checkExpression )
    {
        this.checkExpression = checkExpression;
    }

    public String getIncrementExpression()
    {
        return incrementExpression;
    }

    public void setIncrementExpression( String incrementExpression )
    {
        this.incrementExpression = incrementExpression;
    }

    public Reference<JarFile> getJarFile()
    {
        return jarFile;
    }

    public void setJarFile( Reference<JarFile> jarFile )
    {
        this.jarFile = jarFile;
    }

    public String getImportStatement()
    {
        return importStatement;
    }

    public void setImportStatement( String importStatement )
    {
        this.importStatement = importStatement;
    }

    public String getSetScriptID()
    {
        return setScriptID;
    }

    public void setSetScriptID( String setScriptID )
    {
        this.setScriptID = setScriptID;
    }

    public Map<String, String> getScriptProps()
    {
        return scriptProps;
    }

    public void setScriptProps( Map<String, String> scriptProps )
    {
        this.scriptProps = scriptProps;
    }
}
