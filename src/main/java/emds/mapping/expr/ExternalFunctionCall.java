/*
 * Function call node bound to an external function definition that also carries a signature
 * string, which stays available when no definition is given.
 */
package emds.mapping.expr;

import emds.mapping.ExternalFunction;

public class ExternalFunctionCall extends AbstractFunctionCall {
    private ExternalFunction functionDef;
    private String signature;
    
    public ExternalFunctionCall(ExternalFunction def) {
        super(def);
        functionDef = def;
        // With this constructor the signature is the definition's full name rather than its
        // signature, and it stays null when def is null.
        if(def != null)
            signature = def.getFullName();
    }

    public ExternalFunctionCall(ExternalFunction def, String signature) {
        super(def);
        functionDef = def;
        if (def != null)
            this.signature = def.getSignature();
        else
            this.signature = signature;
    }
    
    public String getSignature() {
        return signature;
    }
    
    public ExternalFunction getFunction() {
        return functionDef;
    }

    
    @Override
    public ExternalFunctionCall clone() {
        // The copy is built from the definition alone and then takes this call's signature, so
        // whichever constructor set it, the value survives cloning.
        ExternalFunctionCall copy = new ExternalFunctionCall(functionDef);
        copy.signature = signature;
        return copy;
    }

}
