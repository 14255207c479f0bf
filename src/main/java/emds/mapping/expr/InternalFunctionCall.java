/*
 * Function call node bound to an internal function definition; cloning produces a new call that
 * shares the same definition object.
 */
package emds.mapping.expr;

import emds.mapping.InternalFunction;

public class InternalFunctionCall extends AbstractFunctionCall {
    private InternalFunction functionDef;
    
    public InternalFunctionCall(InternalFunction def) {
        super(def);
        functionDef = def;
    }

    public InternalFunction getFunction() {
        return functionDef;
    }

    @Override
    public InternalFunctionCall clone() {
        return new InternalFunctionCall(functionDef);
    }

}
