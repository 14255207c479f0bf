/*
 * Collects the named identifier strategies on loadConfiguration. It registers the three built-in
 * strategies under the interface's names, then one strategy per configured child element. The name
 * lookups read a shared map, while getStrategies returns only the configured strategies.
 * releaseService empties both collections, so nothing can be looked up until loadConfiguration
 * runs again.
 */
package emds.epi.impl.identityservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.util.ClassLoaderHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The identity service: offers the strategies SEQUENCE, HILO and LOCALIDENT, plus the strategies
 * configured as <code>&lt;strategy name="..." class="..."/&gt;</code> child elements.
 */
public class IdentityServiceImpl implements IdentityService
{
    private static final String ELEMENT_STRATEGY = "strategy";

    /**
     * Insertion order is kept. A configured strategy whose name equals a built-in or earlier name
     * replaces it, since put overwrites.
     */
    private final Map<String, IdentifierStrategy> strategies = new LinkedHashMap<String, IdentifierStrategy>();

    /**
     * Holds the configured strategies in configuration order. Two children with the same name both
     * stay here, while the map keeps only the last one.
     */
    private final List<IdentifierStrategy> userStrategies = new ArrayList<IdentifierStrategy>();

    @Override
    public void loadConfiguration(ConfigurationElement element) throws Exception
    {
        // The node id is used by LOCALIDENT. It keeps this default if no MasterdataService is
        // registered or it lacks the parameter "runtime.nodeid".
        String nodeId = "";
        MasterdataService masterdata = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
        if (masterdata != null && masterdata.hasParameterValue("runtime.nodeid"))
        {
            nodeId = masterdata.getParameterValue("runtime.nodeid");
        }
        // The same SequenceStrategy instance is registered as SEQUENCE and also passed to
        // HiLoStrategy.
        SequenceStrategy sequence = new SequenceStrategy();
        strategies.put(STRATEGY_SEQUENCE, sequence);
        // A non-numeric "hilo.max_low" value makes parseInt throw NumberFormatException out of
        // loadConfiguration.
        strategies.put(STRATEGY_HILO, new HiLoStrategy(sequence, Integer.parseInt(element.getAttribute("hilo.max_low", "1000"))));
        strategies.put(STRATEGY_LOC_IDENT, new LocalIdentStrategy(nodeId));
        for (ConfigurationElement child : element.getChildElements(ELEMENT_STRATEGY))
        {
            String name = child.getAttribute("name", null);
            if (name == null)
            {
                throw new ConfigurationException("strategy without attribute name");
            }
            IdentifierStrategy strategy = ClassLoaderHelper.loadTypedClassFromConfiguration(child, IdentifierStrategy.class);
            strategies.put(name, strategy);
            userStrategies.add(strategy);
        }
    }

    @Override
    public IdentifierStrategy getStrategy(String name)
    {
        return strategies.get(name);
    }

    @Override
    public <T extends IdentifierStrategy> T getStrategy(String name, Class<T> strategyClass)
    {
        // An unknown name gives null, which cast lets through. A strategy of another type throws
        // ClassCastException.
        return strategyClass.cast(strategies.get(name));
    }

    @Override
    public Collection<IdentifierStrategy> getStrategies()
    {
        // The read-only view holds no built-in strategies.
        return Collections.unmodifiableList(userStrategies);
    }

    @Override
    public void releaseService()
    {
        strategies.clear();
        userStrategies.clear();
    }
}
