package emds.util.type;

import emds.epi.decl.modell.InterfaceInquiry;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioFilter;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.Edge;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.ExternalSystem;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.NodeRole;
import emds.epi.decl.modell.process.ReceiveTask;
import emds.epi.decl.modell.process.ResponseTask;
import emds.epi.decl.modell.process.ServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Run time helper for interface execution.
 *
 */
public class InterfaceHelper
{
  /** Reference to an InterfaceInquiry */
  private Reference<?> reference;

  /** The cached operation */
  private Reference<ServiceInterface> operation;

  /** The cached List of parameters. */
  private List<Parameter> properties;

  /**
  * Constructor.
  *
  * @param reference a reference to an InterfaceCall activity
  */
  public InterfaceHelper(Reference<?> reference)
  {
    // The operation and the parameter list stay null until inferParameters resolves them from the
    // scenario.
    this.reference = reference;
  }

  /**
   * Special constructor for ServiceResponse.
   *
   * @param reference the reference to the service response
   * @param operation the operation to be executed
   * @param properties the parameters passed to the ServiceResponse activity
   */
  public InterfaceHelper(Reference<?> reference, Reference<ServiceInterface> operation, List<Parameter> properties)
  {
    this.reference = reference;
    this.operation = operation;
    this.properties = properties;
  }

  /**
   * Filter that accepts only those service interfaces contained in the given list.
   *
   */
  public static class ListFilter implements ScenarioFilter<ServiceInterface>
  {
    private List<Reference<ServiceInterface>> interfaces;

    /**
     * Constructor taking the list of accepted interfaces.
     *
     * @param interfaces the interfaces to accept
     */
    public ListFilter(List<Reference<ServiceInterface>> interfaces)
    {
      super();
      this.interfaces = interfaces;
    }

    @Override
    public boolean accept(
        ProcessScenarioReader scenario,
        ScenarioElementInfo<ServiceInterface> scenarioElement)
    {
      // Matching uses List.contains, so it depends on how the references implement equals.
      return this.interfaces.contains(scenarioElement.getReference());
    }
  }

  /**
   * Filter that returns only those interfaces that match the given exchange patterns.
   *
   */
  public static class ExchangePatternFilter implements ScenarioFilter<ServiceInterface>
  {
    /**
     * A null array accepts every interface. An empty array, such as PATTERN_NONE, rejects every
     * interface.
     */
    private ServiceExchangePattern[] patterns;

    /**
     * Constructor taking a list of exchange patterns. If the patterns parameter is null, any pattern will match.
     *
     * @param patterns the pattern(s) to filter on
     */
    public ExchangePatternFilter(ServiceExchangePattern[] patterns)
    {
      super();
      this.patterns = patterns;
    }

    /**
     * Searches for the given reqPattern.
     *
     * @param reqPattern
     * @return true if the pattern was found
     */
    private boolean contains(ServiceExchangePattern reqPattern)
    {
      if (this.patterns == null)
      {
        return true;
      }
      for (ServiceExchangePattern pattern: this.patterns)
      {
        if (pattern.equals(reqPattern))
        {
          return true;
        }
      }
      return false;
    }

    @Override
    public boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<ServiceInterface> scenarioElement)
    {
      // Each call loads the interface from the scenario to read its exchange pattern.
      ServiceInterface serviceInterface = scenario.load(scenarioElement.getReference());
      return contains(serviceInterface.getExchangePattern());
    }
  }

  /**
   * Filter that performs a logical AND on two given filters.
   *
   */
  public static class AndFilterFilter implements ScenarioFilter<ServiceInterface>
  {
    private ScenarioFilter<ServiceInterface> lhs;
    private ScenarioFilter<ServiceInterface> rhs;

    /**
     * Constructor taking two filters to check against each other.
     *
     */
    public AndFilterFilter(ScenarioFilter<ServiceInterface> lhs, ScenarioFilter<ServiceInterface> rhs)
    {
      super();
      this.lhs = lhs;
      this.rhs = rhs;
    }

    @Override
    public boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<ServiceInterface> scenarioElement)
    {
      // This short-circuits, so rhs is never consulted once lhs rejects. Put the filter that loads
      // from the scenario second.
      return this.lhs.accept(scenario, scenarioElement) && this.rhs.accept(scenario, scenarioElement);
    }
  }

  /**
   * Get the current interface operation that is to be called (only applicable for Call tasks)
   */
  public Reference<ServiceInterface> getOperation()
  {
    return this.operation;
  }

  /**
   * Get the current interface parameter list that is to be called (only applicable for Call tasks)
   */
  public List<Parameter> inferParameters(ProcessScenarioReader processScenario)
  {
    // Without a reference or a scenario, this returns the list given to the constructor, which is
    // null for the one-argument constructor.
    if (this.reference != null && processScenario != null)
    {
      ScenarioElement implElement = processScenario.load(this.reference);
      if (implElement instanceof InterfaceInquiry)
      {
        InterfaceInquiry interfaceInquuiry = (InterfaceInquiry) implElement;
        // An operation passed to the constructor takes precedence over the inquiry's default. Once
        // the default is resolved, it is cached for later calls.
        if (this.operation == null)
        {
          this.operation = interfaceInquuiry.getDefaultOperation();
        }
        if (this.operation != null)
        {
          ServiceInterface serviceInterface = processScenario.load(this.operation);
          // When an operation is known, this replaces any list passed to the constructor with the
          // interface's parameters.
          this.properties = serviceInterface.getParameter();
        }
      }
    }
    // This can be null when the reference does not load an InterfaceInquiry and no list was given.
    return this.properties;
  }

  /** static entry for same service solicit-response pattern */
  static ServiceExchangePattern[] SERVICE_RESPONSE_TO_PROVIDER = {ServiceExchangePattern.SOLICIT_RESPONSE};

  /** static entry for same service request-response pattern */
  static ServiceExchangePattern[] SERVICE_RESPONSE_TO_CLIENT = {ServiceExchangePattern.REQUEST_RESPONSE};

  /** static entry for allowed patterns from ESB to service */
  static ServiceExchangePattern[] ESB_CALL_TO_SERVICE = {ServiceExchangePattern.REQUEST, ServiceExchangePattern.REQUEST_RESPONSE};

  /** static entry for allowed patterns from ESB to subscriber */
  static ServiceExchangePattern[] ESB_CALL_TO_SUBSCRIBER = {ServiceExchangePattern.NOTIFY, ServiceExchangePattern.SOLICIT_RESPONSE};

  /**
   * This is a separate array that holds the same patterns as ESB_CALL_TO_SERVICE.
   */
  static ServiceExchangePattern[] CHANNEL_TO_MESSAGE = {ServiceExchangePattern.REQUEST, ServiceExchangePattern.REQUEST_RESPONSE};

  static ServiceExchangePattern[] SERVICE_IMPLEMENT_TO_MESSAGE = {ServiceExchangePattern.REQUEST, ServiceExchangePattern.REQUEST_RESPONSE};

  /** static entry for allowed patterns from service callback to message */
  static ServiceExchangePattern[] SERVICE_CALLBACK_TO_MESSAGE = {ServiceExchangePattern.NOTIFY, ServiceExchangePattern.SOLICIT_RESPONSE};

  /** static entry for allowed patterns from message trigger to channel */
  static ServiceExchangePattern[] MESSAGE_TRIGGER_TO_CHANNEL = {ServiceExchangePattern.REQUEST, ServiceExchangePattern.REQUEST_RESPONSE};

  /** Empty pattern list returned when no relationship is known. */
  static ServiceExchangePattern[] PATTERN_NONE = new ServiceExchangePattern[0];

  /** map of valid call patterns. */
  public static Map<String, ServiceExchangePattern[]> ifPatternMap = new HashMap<>();
  /**
   * Keys go through makeName, so lookups ignore case. Roles come from inferRole: an
   * external-system role, an event trigger role, or a flow object's simple class name. Registering
   * the same pair twice keeps the later array.
   */
  static
  {
    addExchangePattern("ServiceCall", "SubscriberEndpoint", ESB_CALL_TO_SUBSCRIBER);
    addExchangePattern("ServiceCall", "ServiceEndpoint", ESB_CALL_TO_SERVICE);
    addExchangePattern("ServiceResponse", "ServiceProvider.Service", SERVICE_RESPONSE_TO_CLIENT);
    addExchangePattern("ServiceResponse", "ServiceProvider.Callback", SERVICE_RESPONSE_TO_PROVIDER);
    addExchangePattern("ServiceProvider.Callback", "MessageTrigger", SERVICE_CALLBACK_TO_MESSAGE);
    addExchangePattern("ServiceProvider.Service", "MessageTrigger", SERVICE_IMPLEMENT_TO_MESSAGE);
    addExchangePattern("Channel", "MessageTrigger",CHANNEL_TO_MESSAGE);
    addExchangePattern("MessageTrigger", "SubscriberEndpoint", ESB_CALL_TO_SUBSCRIBER);
    addExchangePattern("MessageTrigger", "ServiceEndpoint", ESB_CALL_TO_SERVICE);
    addExchangePattern("MessageTrigger", "Channel", MESSAGE_TRIGGER_TO_CHANNEL);
  }

  /**
   * Build the map key.
   *
   * @param sourceRole
   * @param targetRole
   * @return map key
   */
  private static String makeName(String sourceRole, String targetRole)
  {
    // Example: ("ServiceCall", "ServiceEndpoint") gives "SERVICECALL/SERVICEENDPOINT". A null role
    // becomes the text "null", which matches no registered key. toUpperCase uses the default
    // locale, so keys built at class load match later lookups only while that locale is unchanged.
    String name = sourceRole + "/" + targetRole;
    return name.toUpperCase();
  }

  /**
   * Add entry to ifPatternMap.
   *
   * @param sourceRole
   * @param targetRole
   * @param pattern
   */
  private static void addExchangePattern(String sourceRole, String targetRole, ServiceExchangePattern[] pattern)
  {
    ifPatternMap.put(makeName(sourceRole, targetRole), pattern);
  }

  /**
   * Obtain the allowed exchange patterns for the relationship between the given source and target roles.
   *
   * @param sourceRole
   * @param targetRole
   * @return the allowed patterns, or an empty array if the relationship is unknown
   * @see InterfaceHelper.ExchangePatternFilter#ExchangePatternFilter(ServiceExchangePattern[])
   */
  public static ServiceExchangePattern[] inferExchangePattern(String sourceRole, String targetRole)
  {
    String relationship = makeName(sourceRole, targetRole);
    if (ifPatternMap.containsKey(relationship))
    {
      // The returned array is the instance stored in the map. Modifying it changes every
      // relationship that shares it.
      return ifPatternMap.get(relationship);
    }
    // Unknown relationships give the shared empty array, never null, so callers check the length.
    return PATTERN_NONE;
  }

  /**
   * Obtain a role from the flow object.
   *
   * @param flwObject
   * @return pattern role
   */
  private static String inferRole(FlowObject flwObject)
  {
    // The external-system role wins, then the event's trigger role. Otherwise the simple class
    // name is used, so renaming a FlowObject class changes which map entry matches.
    if (flwObject instanceof ExternalSystem)
    {
      return ((ExternalSystem) flwObject).getRole();
    }
    if (flwObject instanceof Event)
    {
      Event evt = (Event) flwObject;
      if (evt.getTrigger() != null)
      {
        return evt.getTrigger().getRoleName();
      }
    }
    return flwObject.getClass().getSimpleName();
  }

  /**
   * Obtain the exchange pattern from the first edge of the given type.
   *
   * @param edges a list of links
   * @param edgeType search for this specific type of edge, pick first
   * @return pattern
   * @see #inferExchangePattern(Edge)
   */
  public static ServiceExchangePattern[] inferExchangePattern(List<Edge> edges,
  		Class<? extends Edge> edgeType)
  {
    if (edges.size() == 0)
    {
      return PATTERN_NONE;
    }
    // use the first edge of the requested type
    for (Edge edge: edges)
    {
    	if (edgeType.isInstance(edge))
    	{
    		return inferExchangePattern(edge);
    	}

    }
    // Also reached when no edge is an instance of edgeType.
    return PATTERN_NONE;
  }

  /**
   * Obtain the exchange pattern from the given edge. Depending on the involved FlowObjects, the pattern may be
   * determined by using the external-system role, or the internal FlowObject type.
   *
   * @param edge a link
   * @return pattern
   */
  public static ServiceExchangePattern[] inferExchangePattern(Edge edge)
  {
    // The source role comes first in the key, so reversing an edge looks up a different
    // relationship.
    return inferExchangePattern(inferRole(edge.getNode(NodeRole.SOURCE)), inferRole(edge.getNode(NodeRole.DESTINATION)));
  }

  /**
   * Checks if an edge is a Request edge.
   *
   * @param edge the edge to check
   * @return true if the edge is a request edge
   * @see ServiceExchangePattern#isRequest
   */
  public static boolean isRequestPattern(Edge edge)
  {
    ServiceExchangePattern[] patterns = InterfaceHelper.inferExchangePattern(edge);
    // An edge whose role pair is unknown is treated as a request.
    if (patterns.length == 0)
    {
      return true;
    }
    // Only the first allowed pattern decides. For example, ESB_CALL_TO_SUBSCRIBER starts with
    // NOTIFY, so the order of elements in those arrays matters here.
    return patterns[0].isRequest();
  }

  /**
   * Obtain the relevant input properties for an activity.
   *
   * @param activity the activity to filter
   * @return the list of input parameters
   */
  public static List<Parameter> getInputParameters(Activity activity)
  {
    // Response tasks and service responses take their output-marked properties as inputs. Receive
    // tasks take no inputs, and a fresh list is returned each time.
    if (activity instanceof ResponseTask || activity instanceof ServiceResponse)
    {
      return TypeHelper.filterParameters(activity.getProperties(null), TypeHelper.OUTPUT_FILTER, false);
    }
    else
      if (activity instanceof ReceiveTask)
      {
        return new ArrayList<>();
      }
    return TypeHelper.filterParameters(activity.getProperties(null), TypeHelper.INPUT_FILTER, false);
  }

  /**
   * Obtain the relevant output properties for an activity.
   *
   * @param activity the activity to filter
   * @return the list of output parameters
   */
  public static List<Parameter> getOutputParameters(Activity activity)
  {
    if (activity instanceof ResponseTask || activity instanceof ServiceResponse)
    {
      // no output for services
      return new ArrayList<>();
    }
    else
      if (activity instanceof ReceiveTask)
      {
        // input is equal to output for receive tasks
        return TypeHelper.filterParameters(activity.getProperties(null), TypeHelper.INPUT_FILTER, false);
      }
    return TypeHelper.filterParameters(activity.getProperties(null), TypeHelper.OUTPUT_FILTER, false);
  }
}
