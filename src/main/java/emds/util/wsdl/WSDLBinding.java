/*
 * Represents one WSDL binding: the port type it implements, its own qualified name, its binding
 * type, optional binding-specific data and the per-operation method bindings, kept in insertion
 * order.
 */
package emds.util.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class WSDLBinding {
    private QName portType;
    private QName name;
    private BindingSpecific bindingSpecific;
    private BindingType bindingType;
    
    private List<WSDLMethodBinding> methodBindings = new ArrayList<WSDLMethodBinding>();
    
    
    /**
     * WSDLBuilder.appendBinding uses this form, copying the name, type and specific data from a
     * model Binding.
     */
    public WSDLBinding(QName portType, QName name, BindingSpecific bindingSpecific, BindingType bindingType) {
        this.portType  = portType;
        this.name = name;
        this.bindingSpecific = bindingSpecific;
        this.bindingType = bindingType;
    }

    /**
     * Leaves bindingSpecific null; callers fill it later with setBindingSpecific.
     */
    public WSDLBinding(QName portType, QName name, BindingType bindingType) {
        this.portType  = portType;
        this.name = name;
        this.bindingType = bindingType;
    }
    
    
    
    public void setBindingSpecific(BindingSpecific bindingSpecific) {
        this.bindingSpecific = bindingSpecific;
    }

    /**
     * Returns the first method binding whose operation name equals the argument, or null when none
     * matches.
     */
    public WSDLMethodBinding findBinding(String operationName) {
        for (WSDLMethodBinding binding:methodBindings) {
            if (binding.getOperationName().equals(operationName)) {
                return binding;
            }
        }
        
        return null;
    }

    public BindingType getBindingType() {
        return bindingType;
    }

    public void setBindingType(BindingType bindingType) {
        this.bindingType = bindingType;
    }
    
    
    public BindingSpecific getBindingSpecific() {
        return bindingSpecific;
    }

    public QName getPortType() {
        return portType;
    }

    public QName getName() {
        return name;
    }

    public List<WSDLMethodBinding> getMethodBindings() {
        return methodBindings;
    }

    /**
     * Replaces the list reference, so later calls to add append to the list passed in here.
     */
    public void setMethodBindings(List<WSDLMethodBinding> methodBindings) {
        this.methodBindings = methodBindings;
    }
    
    public void 

    add(WSDLMethodBinding methodBinding) {
        methodBindings.add(methodBinding);
    }
    
}
