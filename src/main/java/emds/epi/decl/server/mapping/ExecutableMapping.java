package emds.epi.decl.server.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.ValidationType;
import emds.util.type.Parameter;

import java.util.List;

/**
 * Instances are handed out by MappingEngine.getExclusiveMappingReference and must be given back
 * through MappingEngine.releaseMappingReference.
 */
public interface ExecutableMapping {


    public emds.epi.decl.modell.Reference<MessageMapping> getReference();



    /**
     * This variant returns the result as a Message; the other overload writes into a builder
     * supplied by the caller.
     */
    public Message processMapping(VariableContainer vars, boolean outputData, ValidationType validationType) throws EpiBaseException;


    public void processMapping(VariableContainer vars, MessageBuilder target, ValidationType validationType) throws EpiBaseException;

    public boolean useVariableContainerForReturn();

    /**
     *
     * The response value is generated as output variables.
     *
     * @return
     */
    public boolean canSupportOutputVariables();

    /**
     *
     * Get all parameter for the operation
     *
     * @return
     */
    public List<Parameter> getParameters();


    /**
     *
     * This operation supports the synchronization of a writing operation when
     * necessary.
     *
     * @return
     */
    public boolean supportsWriteThrough();

}
