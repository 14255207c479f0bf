/*
 * Turns a reference to a scenario element into a call object that a mapping can execute.
 * createOrchestraCall loads the element through the persistence service, chooses the call class by
 * the element's runtime type and, for a channel, resolves the operation name once at creation.
 * Each call class fetches its engine from the service registry on every executeCall, so no engine
 * is held between calls; all of them take arguments and return results as maps keyed by parameter
 * name.
 */
package emds.mapping.function;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.ChannelInstance;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.mapping.LookupTableHandler;
import emds.epi.decl.server.mapping.MappingEngine;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;
import emds.util.LocalizedStringRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the calls of the scenario elements a mapping invokes: lookup tables (through the mapping engine),
 * processes (executed synchronously by the process engine) and outbound channels (their default operation).
 */
public final class OrchestraCallFactory
{
    /**
     * Used only to report a channel that could not be released after a channel call.
     */
    private static final Logger logger = Logger.getLogger("emds.mapping");

    /** input parameter of a lookup table */
    public static final String LOOKUP_KEY = "KEY";

    /** output parameter of a lookup table */
    public static final String LOOKUP_RESULT = "RESULT";

    /** priority of processes started by a mapping */
    private static final int PROCESS_PRIORITY = 0;


    /**
     * No instances; everything goes through the static factory method.
     */
    private OrchestraCallFactory()
    {
    }


    /**
     * Creates the call of the referenced element.
     *
     * @param mappingName the name of the calling mapping
     * @param elementRef the called element (lookup table, process or channel)
     * @return the call
     * @throws EpiBaseException if the element can not be loaded or can not be called
     */
    @SuppressWarnings("unchecked")
    public static CallOrchestraElement createOrchestraCall(String mappingName,
        Reference<? extends ScenarioElement> elementRef) throws EpiBaseException
    {
        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
            PersistenceService.class);
        // A scenario that is not found and an element that cannot be loaded from it both end in
        // the same ConfigurationException below.
        ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(elementRef.getProcessScenarioID());
        ScenarioElement element = scenario == null ? null : scenario.load(elementRef);
        if (element == null)
        {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_load_{0}",
                new Object[]{elementRef}));
        }
        // The order of the instanceof tests decides which call is created if an element matches
        // more than one type.
        if (element instanceof LookupTable)
        {
            // The unchecked cast is backed by the instanceof test on the loaded element.
            return new LookupCall(mappingName, (Reference<LookupTable>)elementRef);
        }
        if (element instanceof ProcessModell)
        {
            return new ProcessCall(mappingName, (Reference<ProcessModell>)elementRef);
        }
        if (element instanceof Channel)
        {
            // Without a default operation, or when it cannot be loaded, the channel is called with
            // OutboundChannel.OPERATION_DEFAULT as operation name.
            Reference<ServiceInterface> operationRef = ((Channel)element).getDefaultOperation();
            ServiceInterface operation = operationRef == null ? null : scenario.load(operationRef);
            String operationName = operation == null ? OutboundChannel.OPERATION_DEFAULT : operation.getName();
            return new ChannelCall(mappingName, (Reference<Channel>)elementRef, operationName);
        }
        // Other element types are rejected here, so a wrong reference fails when the call is
        // created, not when it is executed.
        throw new ConfigurationException("element " + element.getName() + " (" + elementRef
            + ") can not be called from mapping " + mappingName);
    }


    /**
     * Looks the key up in a lookup table.
     */
    private static final class LookupCall extends CallOrchestraElement
    {
        private final Reference<LookupTable> tableRef;


        LookupCall(String mappingName, Reference<LookupTable> tableRef)
        {
            super(mappingName, tableRef);
            this.tableRef = tableRef;
        }


        @Override
        public Map<String, Object> executeCall(Map<String, Object> arguments) throws EpiBaseException
        {
            // Engine and table handler are fetched on each call.
            MappingEngine engine = ServiceRegistry.getServiceInstance(MappingEngine.NAME, MappingEngine.class);
            LookupTableHandler handler = engine.getLookupTableHandler(tableRef);
            // The key is passed as its toString form, e.g. arguments {KEY=42} lead to
            // lookup("42"); a missing or null KEY passes null, and the result map holds only the
            // RESULT entry.
            Object key = arguments.get(LOOKUP_KEY);
            String result = handler.lookup(key == null ? null : key.toString());
            Map<String, Object> results = new HashMap<String, Object>();
            results.put(LOOKUP_RESULT, result);
            return results;
        }
    }


    /**
     * Executes a process and waits for its end; the arguments are its initial variables, the results its
     * variables at the end.
     */
    private static final class ProcessCall extends CallOrchestraElement
    {
        private final Reference<ProcessModell> processRef;


        ProcessCall(String mappingName, Reference<ProcessModell> processRef)
        {
            super(mappingName, processRef);
            this.processRef = processRef;
        }


        @Override
        public Map<String, Object> executeCall(Map<String, Object> arguments) throws EpiBaseException
        {
            ProcessEngine engine = ServiceRegistry.getServiceInstance(ProcessEngine.NAME, ProcessEngine.class);
            // The arguments map, wrapped in LocalVars, gives the process its initial variables;
            // the other arguments are passed as they stand.
            VariableContainer result = engine.executeProcess(null, 0, processRef, PROCESS_PRIORITY,
                new LocalVars(arguments));
            // A null result gives an empty map; otherwise the variables are copied into a new
            // HashMap the caller can change without touching the container.
            if (result == null)
            {
                return new HashMap<String, Object>();
            }
            return new HashMap<String, Object>(result.getProperties());
        }
    }


    /**
     * Calls the default operation of an outbound channel.
     */
    private static final class ChannelCall extends CallOrchestraElement
    {
        private final Reference<Channel> channelRef;
        private final String operationName;


        ChannelCall(String mappingName, Reference<Channel> channelRef, String operationName)
        {
            super(mappingName, channelRef);
            this.channelRef = channelRef;
            this.operationName = operationName;
        }


        @Override
        public Map<String, Object> executeCall(Map<String, Object> arguments) throws EpiBaseException
        {
            AdapterFramework adapters = ServiceRegistry.getServiceInstance(AdapterFramework.NAME,
                AdapterFramework.class);
            // The channel is taken exclusively, so the finally block below must hand it back on
            // every path.
            ChannelInstance channel = adapters.getExclusiveReference(channelRef);
            try
            {
                // The type check runs inside the try, so a channel that is not outbound is
                // released as well.
                if (!(channel instanceof OutboundChannel))
                {
                    throw new ConfigurationException("channel " + channelRef + " called from mapping "
                        + getMappingName() + " is no outbound channel");
                }
                // The arguments are copied so adding the operation entry leaves the caller's map
                // unchanged; an argument with the same name as OutboundChannel.OPERATION is
                // overwritten.
                Map<String, Object> parameters = new HashMap<String, Object>(arguments);
                parameters.put(OutboundChannel.OPERATION, operationName);
                Map<String, Object> result = ((OutboundChannel)channel).serveMethod(parameters, false);
                return result == null ? new HashMap<String, Object>() : result;
            }
            finally
            {
                // A RuntimeException while releasing is logged and not rethrown, so it does not
                // replace the call's result or its exception.
                try
                {
                    adapters.releaseChannel(channelRef, channel);
                }
                catch (RuntimeException e)
                {
                    logger.log(Level.WARNING, "could not release channel " + channelRef, e);
                }
            }
        }
    }
}
