/*
 * Bundles what a call to a partner node needs: declaration, operation and provider names, request
 * variables, a result handler, the target node, a token reference, an activity number, an owner
 * element and a priority. It is Serializable, and EnterpriseServiceRegistry.sendToPartner takes it
 * as its only argument. Every field except priority has a getter and a setter, so priority is
 * fixed by the constructor.
 */
package emds.epi.decl.server.esb;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class PartnerSendData implements Serializable {
    /**
     * Java serialization writes every non-transient field, so any non-null field value must itself
     * be Serializable for this object to be written.
     */
    private static final long serialVersionUID = 1L;
    private QName serviceDeclaration;
    private String serviceOperation;
    private QName serviceProvider;
    private VariableContainer requestVariables;
    /**
     * The result handler is an ordinary field, so it is serialized together with the request.
     */
    private EndOfOperationHandler remoteHandler;
    private String targetNode;
    private TokenReference tokenReference;
    private int activity;
    private OrchestraLink ownerElement;
    private int priority;

    /**
     * The parameter sourceNode is stored as targetNode and end as remoteHandler, so getTargetNode
     * returns what the caller passed as sourceNode.
     */
    public PartnerSendData(TokenReference tokenReference,String sourceNode,QName serviceDeclaration, String serviceOperation, QName serviceProvider, VariableContainer requestVariables, EndOfOperationHandler end,int activity, OrchestraLink ownerElement,int priority) {
        this.serviceDeclaration = serviceDeclaration;
        this.serviceOperation = serviceOperation;
        this.serviceProvider = serviceProvider;
        this.requestVariables = requestVariables;
        this.remoteHandler = end;
        this.targetNode =sourceNode;
        this.tokenReference=tokenReference;
        this.activity=activity;
        this.ownerElement= ownerElement;
        this.priority = priority;
    }

    public QName getServiceDeclaration() {
        return serviceDeclaration;
    }

    public void setServiceDeclaration(QName serviceDeclaration) {
        this.serviceDeclaration = serviceDeclaration;
    }

    public String getServiceOperation() {
        return serviceOperation;
    }

    public void setServiceOperation(String serviceOperation) {
        this.serviceOperation = serviceOperation;
    }

    public QName getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(QName serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public VariableContainer getRequestVariables() {
        return requestVariables;
    }

    public void setRequestVariables(VariableContainer requestVariables) {
        this.requestVariables = requestVariables;
    }

    public EndOfOperationHandler getRemoteHandler() {
        return remoteHandler;
    }

    public void setRemoteHandler(EndOfOperationHandler remoteHandler) {
        this.remoteHandler = remoteHandler;
    }

    public String getTargetNode() {
        return targetNode;
    }

    public void setTargetNode(String targetNode) {
        this.targetNode = targetNode;
    }

    public TokenReference getTokenReference() {
        return tokenReference;
    }

    public void setTokenReference(TokenReference tokenReference) {
        this.tokenReference = tokenReference;
    }

    public int getActivity() {
        return activity;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public OrchestraLink getOwnerElement() {
        return ownerElement;
    }

    public void setOwnerElement(OrchestraLink ownerElement) {
        this.ownerElement = ownerElement;
    }

    public int getPriority() {
        return priority;
    }
}
