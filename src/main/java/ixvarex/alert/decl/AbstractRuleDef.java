/*
 * Defines the common base for alert rules. It holds an identifier, an activation flag, an optional
 * business calendar, a daily time window, a scope map keyed by variable property and an ordered
 * list of action calls. A rule gets its state either from createNewRule, which draws a fresh ident
 * from the repository service and then runs the subclass initialize hook, or from
 * initialize(Element, boolean), which reads the XML that serialize writes. serialize always writes
 * attributes first, then subclass rule content, then actions. Variable lookups combine three fixed
 * declarations with those that subclasses return from getReferencedVariables.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.XMLEncoder;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ixvarex.alert.server.decl.AlertRepositoryService;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public abstract class AbstractRuleDef implements RuleDef {
	
	/**
	 * Holds "?" after the no-argument constructor until createNewRule or initialize assigns a real
	 * ident from the repository or from the XML.
	 */
	private String ident;
	
	private String displayName;
	
	private String description;
	
	/**
	 * The constructors without a map start with an empty EnumMap, but setScope and the prefix
	 * constructor keep the caller's map by reference.
	 */
	private Map<VariablePropertyDef,String> scope;
	
	/**
	 * Insertion order is kept: serialization writes actions in this order, and
	 * removeActionCall(int) indexes into it.
	 */
	private final List<ActionCallDef> actions = new ArrayList<>();
	
	private boolean active;
	
	/**
	 * Null means no calendar; initialize only assigns it when the attribute is non-empty, so an
	 * empty attribute leaves any earlier value in place.
	 */
	private String businessCalendarId;
	
	private boolean calendarContainsDays;
	
	/**
	 * Only hour, minute and second are used when formatting; a null begin or end is shown as 00:00
	 * or 23:59 by getTimingText.
	 */
	private Calendar timeBegin;
	
	private Calendar timeEnd;
	
	/**
	 * Instantiates through the no-argument constructor and casts the result, so the class must
	 * extend this one; any failure, including a failed cast, is wrapped in a
	 * ConfigurationException.
	 */
	public static AbstractRuleDef createNewRule( Class<? extends RuleDef> ruleClass ) throws ConfigurationException {
		try {
			AbstractRuleDef result = (AbstractRuleDef)ruleClass.newInstance();
			
			AlertRepositoryService repository = ServiceRegistry.getServiceInstance(
					"AlertRepositoryService", AlertRepositoryService.class);
			
			// The ident is assigned before the initialize hook runs, so a subclass hook can
			// already read getUniqueIdent.
			result.ident = repository.newRuleIdent( result.getNamePrefix() );
			result.initialize();
			return result;
		} catch (Exception e) {
			throw new ConfigurationException(
					"failed to build instance of " + ruleClass.getSimpleName(), e);
		}
	}
	
	/**
	 * Subclass hook for defaults on a brand-new rule; only createNewRule calls it, the XML path
	 * does not.
	 */
	protected void initialize() {
	}
	
	public AbstractRuleDef() {
		ident = "?";
		scope = new EnumMap<>(VariablePropertyDef.class);
	}
	
	public AbstractRuleDef(String ident) {
		this.ident = ident;
		scope = new EnumMap<>(VariablePropertyDef.class);
	}
	
	public abstract String getNamePrefix();
	
	/**
	 * Leaves the actions list empty and active false, and stores the given scope map itself rather
	 * than a copy.
	 */
	public AbstractRuleDef(String prefix, Map<VariablePropertyDef,String> scope) throws EpiBaseException {
		
		AlertRepositoryService repository = ServiceRegistry.getServiceInstance(
				"AlertRepositoryService", AlertRepositoryService.class);
		
		ident = repository.newRuleIdent( prefix );
		this.scope = scope;
	}
	
	@Override
	public String toString() {
		return getRuleType();
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, which maps to null here;
	 * otherwise the text is parsed as an XML Schema value, so "08:30:00" yields a calendar with
	 * hour 8 and minute 30, and invalid text throws IllegalArgumentException.
	 */
	private static GregorianCalendar parseCalendar( String text ) {
		if( text.isEmpty() ) {
			return null;
		} else {
			DatatypeFactory factory = SimpleTypes.getFactory();
			XMLGregorianCalendar cal = factory.newXMLGregorianCalendar( text );
			return cal.toGregorianCalendar();
		}
	}
	
	@Override
	public void initialize( Element ruleNode, boolean isImport ) throws EpiBaseException, DOMException {
		
		AlertRepositoryService repository = ServiceRegistry.getServiceInstance(
				"AlertRepositoryService", AlertRepositoryService.class);
		
		// On import the old ident is discarded: "THRESH_0042" gives the prefix "THRESH" for a new
		// ident, while a value without an underscore, including a missing attribute, gives
		// "UNKNOWN"; imported rules always start deactivated.
		if( isImport ) {
			String prefix = "UNKNOWN";
			String oldIdent = ruleNode.getAttribute("ident");
			if( oldIdent != null && oldIdent.indexOf("_") != -1 ) {
				prefix = oldIdent.split("_")[0];
			}
			ident = repository.newRuleIdent( prefix );
			active = false;
		} else {
			ident = ruleNode.getAttribute("ident");
			String strActive = ruleNode.getAttribute("active");
			// Any value other than exactly "false", including a missing attribute, makes the rule
			// active.
			active = ! "false".equals(strActive);
		}
		String calendarId = ruleNode.getAttribute("calendarId");
		if( ! calendarId.isEmpty() ) {
			this.businessCalendarId = calendarId;
		}
		this.calendarContainsDays = "true".equals( ruleNode.getAttribute("containsDays") );
		
		String timeBegin = ruleNode.getAttribute("timeBegin");
		String timeEnd = ruleNode.getAttribute("timeEnd");
		
		this.timeBegin = parseCalendar( timeBegin );
		this.timeEnd = parseCalendar( timeEnd );
		
		Element descrElement = XMLHelper.getFirstChildElement( ruleNode, "displayName" );
		if( descrElement != null ) {
			displayName = descrElement.getTextContent();
		}
		
		descrElement = XMLHelper.getFirstChildElement( ruleNode, "description" );
		if( descrElement != null ) {
			description = descrElement.getTextContent();
		}
		
		// Each property name must match an enum constant exactly, or Enum.valueOf throws; a
		// repeated property keeps the last value, and entries already in the map stay.
		for( Element constraintNode = XMLHelper.getFirstChildElement( ruleNode, "scope" );
			 constraintNode != null;
			 constraintNode = XMLHelper.getNextSiblingElement( constraintNode, "scope" ) ) {
			
			String dimName = constraintNode.getAttribute("property");
			VariablePropertyDef constraintName = Enum.valueOf( VariablePropertyDef.class, dimName );
			String constraintValue = constraintNode.getAttribute("value");
			scope.put( constraintName, constraintValue );
		}
		
		Element actionsElement = XMLHelper.getFirstChildElement(ruleNode, "actions");
		// Declared outside the loop so the handler can tell whether the failure happened before
		// any action call was created; calls appended before a failure stay in the list.
		ActionCallDef actionCall = null;
		if( actionsElement != null ) {
			try {
				for( Element actionNode = XMLHelper.getFirstChildElement(actionsElement, "execute");
					 actionNode != null;
					 actionNode = XMLHelper.getNextSiblingElement(actionNode, "execute") ) {
					actionCall = new ActionCallDef();
					actionCall.initialize( this, actionNode );
					addActionCall( actionCall );
				}
			} catch (Exception e) {
				if( actionCall == null ) {
					throw new ConfigurationException(
							"failed to initialize rule actions", e );
				} else {
					throw new ConfigurationException(
							"failed to initialize instance of " + actionCall.getClass(), e );
				}
			}
		}
	}
	
	@Override
	public final void serialize( XMLEncoder encoder ) throws XMLStreamException {
		
		serializeAttributes( encoder );
		
		serializeRule( encoder );
		
		serializeActionCalls( encoder );
	}
	
	/**
	 * Formats as 24-hour, zero-padded time, so 9:05:07 becomes "09:05:07"; date and time zone are
	 * dropped, so a round trip keeps only the time of day.
	 */
	private static String formatCalendarTime( Calendar cal ) {
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}
	
	protected void serializeAttributes( XMLEncoder encoder ) throws XMLStreamException {
		
		// initialize never reads this attribute back.
		final String className = this.getClass().getSimpleName();
		encoder.writeAttribute("class", className);
		
		encoder.writeAttribute("ident", ident);
		
		encoder.writeAttribute("active", active);
		
		if( this.timeBegin != null ) {
			encoder.writeAttribute( "timeBegin", formatCalendarTime(timeBegin) );
		}
		if( this.timeEnd != null ) {
			encoder.writeAttribute( "timeEnd", formatCalendarTime(timeEnd) );
		}
		
		// containsDays is always written alongside a calendar, but without one it is written only
		// when true; a missing attribute reads back as false, so nothing is lost.
		if( this.businessCalendarId != null ) {
			encoder.writeAttribute( "calendarId", businessCalendarId );
			encoder.writeAttribute( "containsDays", calendarContainsDays );
		} else if( calendarContainsDays ) {
			encoder.writeAttribute( "containsDays", calendarContainsDays );
		}
	}
	
	protected void serializeRule( XMLEncoder encoder ) throws XMLStreamException {
		
		// Empty strings are skipped like null, so they read back as null.
		if( displayName != null && ! displayName.isEmpty() ) {
			encoder.startElement("displayName");
			encoder.writeTextContent( displayName );
			encoder.endElement();
		}
		
		if( this.description != null && ! description.isEmpty() ) {
			encoder.startElement("description");
			encoder.writeTextContent( description );
			encoder.endElement();
		}
		
		// Walking the enum constants instead of the map gives the same element order whatever map
		// type scope is; null values are skipped.
		for( VariablePropertyDef constraintName : VariablePropertyDef.values() ) {
			String constraintValue = scope.get( constraintName );
			if( constraintValue != null ) {
				encoder.startElement( "scope" );
				encoder.writeAttribute( "property", constraintName.name() );
				encoder.writeAttribute( "value", constraintValue );
				encoder.endElement();
			}
		}
	}
	
	protected void serializeActionCalls( XMLEncoder encoder ) throws XMLStreamException {
		// With no actions no wrapper element is written, and initialize treats a missing actions
		// element as an empty list.
		if( actions.isEmpty() ) return;
		
		encoder.startElement("actions");

		for( ActionCallDef actionCall : actions ) {
			encoder.startElement("execute");
			actionCall.serialize(this, encoder);
			encoder.endElement(); // execute
		}
		
		encoder.endElement();
	}
	
	public String getUniqueIdent() {
		return ident;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	@Override
	public boolean isActivated() {
		return active;
	}

	public void setActivated(boolean active) {
		this.active = active;
	}

	public String getBusinessCalendarId() {
		return businessCalendarId;
	}

	public void setBusinessCalendarId(String businessCalendarId) {
		this.businessCalendarId = businessCalendarId;
	}

	public boolean isCalendarContainsDays() {
		return calendarContainsDays;
	}

	public void setCalendarContainsDays(boolean calendarContainsDays) {
		this.calendarContainsDays = calendarContainsDays;
	}

	public Calendar getTimeBegin() {
		return timeBegin;
	}

	public void setTimeBegin(Calendar timeBegin) {
		this.timeBegin = timeBegin;
	}

	public Calendar getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(Calendar timeEnd) {
		this.timeEnd = timeEnd;
	}

	/**
	 * For example, with no begin and an end of 17:30 the result is the localized "between" text
	 * plus "00:00", the "and" text and "17:30:00"; the defaults omit seconds while set times
	 * include them.
	 */
	public String getTimingText() {
		String baseText = LocalizedStringRepository.get("description.between_");
		
		if( this.timeBegin == null ) {
			baseText += "00:00";
		} else {
			baseText += formatCalendarTime( timeBegin );
		}
		
		baseText += LocalizedStringRepository.get("description._and_");
		
		if( this.timeEnd == null ) {
			baseText += "23:59";
		} else {
			baseText += formatCalendarTime( timeEnd );
		}
		
		return baseText;
	}

	@Override
	public void addActionCall(ActionCallDef action) {
		actions.add( action );
	}

	@Override
	public List<ActionCallDef> getActionCalls() {
		// Returns the live list, so callers' changes alter the rule directly.
		return actions;
	}
	
	@Override
	public void removeActionCall(int index) {
		// Removes by position and throws IndexOutOfBoundsException for an invalid index.
		actions.remove( index );
	}

	@Override
	public void removeActionCall(ActionCallDef actionCall) {
		// Removes the first element equal to the argument; ActionCallDef does not override equals,
		// so this matches the same instance.
		actions.remove( actionCall );
	}

	@Override
	public Map<VariablePropertyDef, String> getScope() {
		return scope;
	}
	
	public void setScope( Map<VariablePropertyDef,String> scope ) {
		this.scope = scope;
	}

	/**
	 * Shared static declarations, so every rule returns the same instances for these names.
	 */
	private static VariableDecl sourceIdDecl = new VariableDecl("sourceId", SimpleTypes.STRING, "ID of scenario element which caused the rule to be fired");
	private static VariableDecl sourceNameDecl = new VariableDecl("sourceName", SimpleTypes.STRING, "Name of scenario element which caused the rule to be fired");
	
	public static VariableDecl scenarioNameDecl = new VariableDecl("scenarioName", SimpleTypes.STRING, "Name of scenario which caused the rule to be fired");
	
	public static VariableDecl currentTimeDecl = new VariableDecl("currentTime", SimpleTypes.DATETIME, "current timestamp");
	
	/**
	 * Builds a fresh set on each call containing the three source and scenario declarations;
	 * currentTimeDecl is not part of it.
	 */
	public static Set<VariableDecl> getActionVars() {
		Set<VariableDecl> varDecls = new HashSet<>();
		varDecls.add( sourceIdDecl );
		varDecls.add( sourceNameDecl );
		varDecls.add( scenarioNameDecl );
		return varDecls;
	}
	
	@Override
	public Set<VariableDecl> getContextVariables() {
		// Declarations from the subclass references come first, then the three fixed ones;
		// duplicates collapse according to VariableDecl equality.
		Set<VariableReference> varRefs = getReferencedVariables();
		Set<VariableDecl> varDecls = new HashSet<>();
		for( VariableReference ref : varRefs ) {
			varDecls.add( ref.getVariableDeclaration() );
		}
		varDecls.add( sourceIdDecl );
		varDecls.add( sourceNameDecl );
		varDecls.add( scenarioNameDecl );
		return varDecls;
	}

	@Override
	public VariableDecl lookupVariableDeclaration( String varName ) {
		// The fixed names are checked before referenced variables, so a reference with the same
		// name is never returned; varName must not be null, and null means no match.
		if( varName.equals( sourceNameDecl.getVariableTypeName() ) ) {
			return sourceNameDecl;
		} else if( varName.equals( sourceIdDecl.getVariableTypeName() ) ) {
			return sourceIdDecl;
		} else if( varName.equals( scenarioNameDecl.getVariableTypeName() ) ) {
			return scenarioNameDecl;
		}
		
		Set<VariableReference> varRefs = getReferencedVariables();
		
		for( VariableReference ref : varRefs ) {
			VariableDecl decl = ref.getVariableDeclaration();
			if( varName.equals( decl.getVariableTypeName() ) ) {
				return decl;
			}
		}
		
		return null;
	}

}
