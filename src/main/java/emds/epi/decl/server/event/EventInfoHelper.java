/*
 * Reads two XML property files from the classpath when built: one maps a source id to its
 * description, the other maps keys of the form "source_action" to action descriptions. getSource
 * and getAction look a single description up, falling back to "not defined". getEventSources lists
 * every source sorted by id, each filled with its own actions from getEventSourceActions(int),
 * which scans all action keys for that source. getEventSourceActions() instead returns every
 * action in one map keyed "source/action".
 */
package emds.epi.decl.server.event;

import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.baseservices.data.EventSourceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper Klasse um die Beschreibungen der Event Quellen und Event Aktionen aus dem Klassenpfad zu ermitteln.
 *
 */
public class EventInfoHelper {

  public static Logger logger = Logger.getLogger("emds.epi"); 
  
  private Properties eventActions;

  private Properties eventSources; 
  
  /**
   * Each call builds a new helper, so both files are read again every time; nothing is cached.
   */
  public static EventInfoHelper getInstance() {
    return new EventInfoHelper();
  }
  
  private EventInfoHelper() {
    // Sources are loaded before actions, so an exception while loading the source file also skips
    // the action file.
    try {
      eventSources = loadFromClasspath("emds/epi/decl/server/event/event.source.xml");
      eventActions = loadFromClasspath("emds/epi/decl/server/event/event.action.xml");

    } 
    catch (Exception e) {
      // Load errors are logged at SEVERE and not rethrown, so construction still returns a helper.
      logger.log(Level.SEVERE, "couldn't load file", e); 
    }
  }
  
  public String getSource(int source) {
    // The key is the id as a decimal string, e.g. source 3 looks up "3".
    return eventSources.getProperty("" + source, "not defined");
  }

  public String getAction(int source, int action) {
    // Source 3 with action 7 looks up the key "3_7".
    return eventActions.getProperty(source + "_" + action, "not defined");
  }

  /**
   * Parses the resource in the java.util.Properties XML format via loadFromXML.
   */
  private static Properties loadFromClasspath( 
         String resource) throws InvalidPropertiesFormatException, IOException { 
     // Create a new empty Properties object 
     Properties eventSourceProp = new Properties();
     // Locate the resource on the classpath 
     
     InputStream in = EventInfoHelper.class.getClassLoader().getResourceAsStream(resource); 
     // Load the resoource content into Properties 
     eventSourceProp.loadFromXML(in); 
     in.close();

     return eventSourceProp; 
  }

  public Map<String, EventSourceAction> getEventSourceActions() {
    
    Map<String, EventSourceAction> actionMap = new HashMap<>();
    
    for (Map.Entry<?, ?> entry : eventActions.entrySet()) {
      String key = (String)entry.getKey();
      // Splits at the first underscore, so "3_7" gives source 3 and action 7; keys without an
      // underscore are skipped.
      int idx = key.indexOf('_');
      if (idx < 0)
        continue;

      String source = key.substring(0, idx);
      // A non-numeric part before or after the underscore throws NumberFormatException out of this
      // method.
      int sourceId = Integer.parseInt(source);
      String sact = key.substring(idx+1);
      int actionId = Integer.parseInt(sact);
      String descr = (String)entry.getValue();
      
      EventSourceAction evtAct = new EventSourceAction();
      evtAct.setEventSourceID(sourceId);
      evtAct.setEventActionID(actionId);
      evtAct.setName(descr);

      // The map key uses a slash, so "3_7" is stored under "3/7"; keys such as "03_7" and "3_7"
      // collapse to the same entry and the later one iterated wins.
      actionMap.put(sourceId + "/" + actionId, evtAct);
    }

    return actionMap;
  }

  public List<EventSourceInfo> getEventSources() {
    List<EventSourceInfo> actionList = new ArrayList<>();
    
    for (Map.Entry<?, ?> entry : eventSources.entrySet()) {
      String source = (String)entry.getKey();
      String descr = (String)entry.getValue();
      // Every key of the source file must parse as an int, or NumberFormatException ends the
      // listing.
      int sourceId = Integer.parseInt(source);

      EventSourceInfo evtSource = new EventSourceInfo();
      evtSource.setEventSourceID(sourceId);
      evtSource.setName(descr);
      // Rescans the whole action file once per source.
      evtSource.setActionList(getEventSourceActions(sourceId));
      
      actionList.add(evtSource);
    }
    
    // Sorts by ascending source id, since Properties iteration order is unspecified.
    Collections.sort(actionList, new Comparator<EventSourceInfo>() {

      @Override
      public int compare(EventSourceInfo arg0, EventSourceInfo arg1) {
        return arg0.getEventSourceID() - arg1.getEventSourceID();
      }
    });

    return actionList;
  }

  
  public List<EventSourceAction> getEventSourceActions(int eventSource) {

    List<EventSourceAction> actionList = new ArrayList<>();
    
    for (Map.Entry<?, ?> entry : eventActions.entrySet()) {
      String key = (String)entry.getKey();
      int idx = key.indexOf('_');
      // Only keys with an underscore after at least one character are considered; those with none,
      // or with the underscore first, are skipped.
      if (idx > 0) {
        String source = key.substring(0, idx);
        if (eventSource == Integer.parseInt(source)) {
          String sact = key.substring(idx+1);
          int action = Integer.parseInt(sact);
          String descr = (String)entry.getValue();
          
          EventSourceAction evtAct = new EventSourceAction();
          evtAct.setEventSourceID(eventSource);
          evtAct.setEventActionID(action);
          evtAct.setName(descr);
          
          actionList.add(evtAct);
        }
      }
    }
    
    // Actions of one source are sorted by ascending action id.
    Collections.sort(actionList, new Comparator<EventSourceAction>() {

      @Override
      public int compare(EventSourceAction arg0, EventSourceAction arg1) {
        return arg0.getEventActionID() - arg1.getEventActionID();
      }
    });

    return actionList;
  }
}
