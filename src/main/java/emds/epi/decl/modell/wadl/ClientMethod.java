/*
 * Client-side method that adds no state of its own, so its clone copies only the shared method
 * state.
 */
package emds.epi.decl.modell.wadl;

public class ClientMethod extends AbstractMethod {

    public ClientMethod(MethodName name) {
        super(name);
    }
    
    protected ClientMethod() {
    }

    @Override
    protected ClientMethod cloneMethod() {
        ClientMethod result = new ClientMethod();
        super.copyStateTo(result);
        return result;
    }

}
