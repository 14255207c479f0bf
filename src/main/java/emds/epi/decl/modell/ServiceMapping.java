/*
 * Ties a service interface to the technical element that realizes it, together with the
 * assignments applied to the request and to the response, an optional binding, namespace
 * declarations and a flag for writing the response when an error occurs. getReferenceElements
 * gathers the references this mapping depends on. The class is otherwise a plain holder whose
 * setters store lists as given.
 */
package emds.epi.decl.modell;

import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.service.Binding;

import java.util.ArrayList;
import java.util.List;

public class ServiceMapping
{
    private Reference<?> technicalElement;
    private Reference<ServiceInterface> serviceInterface;

    /**
     * Assignments applied on the request side; the paired list below is used for the response.
     */
    private List<Assignment> requestAssignment;
    private List<Assignment> responseAssignment;
    private Binding binding;
    private List<NamespaceDeclaration> namespaceDeclarations;
    private boolean onErrorWriteResponse;

    /**
     * Adds the interface and technical element references unconditionally, then anything the
     * binding contributes when a binding is set.
     */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        referenceList.add(getServiceInterface());
        referenceList.add(getTechnicalElement());
        
        if (binding != null){
            binding.getReferenceElements(scenario, referenceList);
        }

    }

    public Binding getBinding()
    {
        return binding;
    }

    public void setBinding(Binding binding)
    {
        this.binding = binding;
    }

    public Reference<?> getTechnicalElement()
    {
        return technicalElement;
    }

    /**
     * Reference object of the ServiceDeclaration or the user Task.
     */
    public void setTechnicalElement(Reference<ScenarioElement> technicalElement)
    {
        this.technicalElement = technicalElement;
    }

    public List<Assignment> getRequestAssignment()
    {
        return requestAssignment;
    }

    public void setRequestAssignment(List<Assignment> requestAssignment)
    {
        this.requestAssignment = requestAssignment;
    }

    public List<Assignment> getResponseAssignment()
    {
        return responseAssignment;
    }

    public void setResponseAssignment(List<Assignment> responseAssignment)
    {
        this.responseAssignment = responseAssignment;
    }

    public Reference<ServiceInterface> getServiceInterface()
    {
        return serviceInterface;
    }

    public void setServiceInterface(Reference<ServiceInterface> serviceInterface)
    {
        this.serviceInterface = serviceInterface;
    }

    public List<NamespaceDeclaration> getNamespaceDeclarations()
    {
        // When nothing was set, hands back a new empty list that is not stored, so additions to it
        // are lost; call setNamespaceDeclarations to keep declarations.
        if (namespaceDeclarations == null){
            return new ArrayList<NamespaceDeclaration>(2);
        }
        return namespaceDeclarations;
    }

    public void setNamespaceDeclarations(List<NamespaceDeclaration> namespaceDeclarations)
    {
        this.namespaceDeclarations = namespaceDeclarations;
    }

    public void setOnErrorWriteResponse(boolean onErrorWriteResponse)
    {
        this.onErrorWriteResponse = onErrorWriteResponse;
    }

    public boolean isOnErrorWriteResponse()
    {
        return onErrorWriteResponse;
    }

}
