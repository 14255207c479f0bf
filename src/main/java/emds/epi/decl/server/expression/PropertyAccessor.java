package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.partner.PartnerService;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageAcessor;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.landscapedirectory.globalvar.LookupVar;
import emds.epi.impl.processengine.LocalVars;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * PropertyAccessor ist die Basisklasse für P6Script Objekte mit der
 * Propertieszugriffe funktionieren.
 * Subklassen implementieren die execute() Methode.
 */
public abstract class PropertyAccessor {
        
    protected static Logger logger = Logger.getLogger("ixvarex.java.script");

    private List<Parameter> variableDeclarations;
    private QName scriptIdentifier;
    private ScenarioElement ownerElement;
    private Object configuration;
    private List<NamespaceDeclaration> namespaces;
    private boolean optimizeForMassData;
    /**
     * Created by configure with an empty LocalVars; null until configure is called.
     */
    protected ExpressionContext _ctxt_;
    
    /**
     * Konfiguriert das Property-Accessor-Objekt
     * @param ownerElement besitzendes Scenariolement
     * @param scriptIdentifier Bezeichner für das Skript
     * @param variableDeclarations Variablendeklarationen
     * @param configuration Zu verwendende Konfiguration (oder null, falls keine)
     * @param optimizeForMassData Flag, ob das Skript für große Datenmenge optimiert werden muss
     * @param namespaces Namespace-Deklarationen
     */
    public void configure(ScenarioElement ownerElement, QName scriptIdentifier, List<Parameter> variableDeclarations, Object configuration, boolean optimizeForMassData, List<NamespaceDeclaration> namespaces) {
        // Must run before the other instance methods. onEnterScript, onLeaveScript, getVariables
        // and freeInstanceVariables iterate variableDeclarations and fail while it is null.
        this.variableDeclarations = variableDeclarations;
        this.scriptIdentifier = scriptIdentifier;
        this.ownerElement = ownerElement;
        this.configuration = configuration;
        this.namespaces = namespaces;
        this.optimizeForMassData = optimizeForMassData;
        // Each call replaces the context with a new, empty variable container.
        _ctxt_ = new ExpressionContext(namespaces, new LocalVars());
    }

    public QName getIdentifier() {
        return scriptIdentifier;
    }
    
    public List<NamespaceDeclaration> getNamespaces() {
        return namespaces;
    }
    
    public String getScenarioIdentifier() {
        // Requires configure to have set an owner element.
        return ownerElement.getProcessScenarioID();
    }

    public Object getConfiguration() {
        return configuration;
    }
    
    /**
     * Liefert, ob das Skript für große Datenmenge optimiert werden muss
     */
    public boolean isOptimizeForMassData() {
        return optimizeForMassData;
    }

    /**
     * Liefert eine globale Variable
     */
    public String getGlobalVariable(String name) throws EpiBaseException {
        // Global variables are resolved in the scenario of the owner element.
        return LookupVar.getValue(name, getScenarioIdentifier());
    }
    
    public Object getGlobalVariableValue(String name) throws EpiBaseException {
        return LookupVar.getVariableValue(name, getScenarioIdentifier());
    }


    /**
     * Löst ein Namensmapping auf.
     */
    public String resolveNameMapping(String mappingName, String inputValue) throws EpiBaseException {
        // Note the argument order: input value, then scenario identifier, then mapping name.
        PartnerService partnerService = (PartnerService) ServiceRegistry.getServiceInstance("PartnerService", PartnerService.class);
        return partnerService.resolveNameMapping(inputValue, getScenarioIdentifier(), mappingName);
    }

    /**
     * Überträgt die Eingabe-Propertys in die gleichnamigen Felder der Subklasse.
     * 
     * @param derivedClass
     * @param props
     * @throws EpiBaseException
     */
    public void onEnterScript(Class<? extends PropertyAccessor> derivedClass, Map<String, Object> props) throws EpiBaseException {
        // Only INPUT and IN_OUT declarations are copied in. OUTPUT fields keep whatever they hold,
        // which after onLeaveScript is the type default.
        for (Parameter property : variableDeclarations) {
            if (property.getUsagePattern() == Parameter.UsagePattern.INPUT
                    || property.getUsagePattern() == Parameter.UsagePattern.IN_OUT) {
                String propName = property.getName();

                try {
                    // A missing key and an explicit null value are treated the same.
                    Object value = props.get(propName);
                    if (value == null) {
                    	BaseType type = property.getType();
                    	if (type instanceof SimpleType) {
                    		SimpleType simpleType = (SimpleType)type;
                    		// A field of primitive type cannot take null and Field.set would
                    		// throw, so the type default is used instead. Other types receive
                    		// null.
                    		if (simpleType.hasPrimitiveClass()) {
                    			// Für primitive Typen sollte man nie den Wert "null" zuweisen.
                    			// Stattdessen sollte es der Defaultwert sein.
                    			value = type.getDefault();
                    		}
                    	}
                    }
                    
                    // Class.getField finds only public fields, so each declared property needs a
                    // public field of the same name. Otherwise the failure becomes a
                    // TechnicalException naming the property.
                    derivedClass.getField(propName).set(this, value);
                } catch (Exception e) {
                    throw new TechnicalException(LocalizedStringRepository.get("exception.error_setting_property:_{0}",
                            new Object[] { propName }), e, false);
                }
            }
        }
    }

    /**
     * Liest die Ausgabe-Propertys aus den Feldern der Subklasse und setzt die Felder danach zurück.
     * 
     * @param derivedClass
     * @param props
     * @throws EpiBaseException
     */
    public void onLeaveScript(Class<? extends PropertyAccessor> derivedClass, Map<String, Object> props) throws EpiBaseException {
        // Only OUTPUT and IN_OUT values are written to props, overwriting entries with the same
        // name.
        for (Parameter property : variableDeclarations) {
            if (property.getUsagePattern() == Parameter.UsagePattern.OUTPUT
                    || property.getUsagePattern() == Parameter.UsagePattern.IN_OUT) {
                String propName = property.getName();

                try {
                    props.put(propName, derivedClass.getField(propName).get(this));
                } catch (Exception e) {
                    // The fields are reset before throwing as well. Entries already put into props
                    // stay there.
                    freeInstanceVariables(derivedClass);
                    throw new TechnicalException(LocalizedStringRepository.get("exception.error_getting_property:_{0}",
                            new Object[] { propName }), e, false);
                }

            }
        }
        
        // Variablen alle entfernen
        freeInstanceVariables(derivedClass);
    }
    
    public VariableContainer getVariables() throws TechnicalException {
    	// Reads from the runtime class instead of a passed class. Returns a new container on each
    	// call, separate from _ctxt_.
    	Class<?> derivedClass = getClass();
    	LocalVars vars = new LocalVars();
        for (Parameter property : variableDeclarations) {
            if (property.getUsagePattern() == Parameter.UsagePattern.OUTPUT
                    || property.getUsagePattern() == Parameter.UsagePattern.IN_OUT) {
                try {
                    vars.setVariable(property.getName(), derivedClass.getField(property.getName()).get(this));
                } catch (Exception e) {
                    throw new TechnicalException(LocalizedStringRepository.get("exception.error_getting_property:_{0}",
                            new Object[] { property.getName() }), e, false);
                }
            }
        }
        return vars;
    }

    /**
     * Entferne die referenzierten Objekte.
     * (auch Memberobjekte)
     * @param derivedClass
     */
    public void freeInstanceVariables(Class<? extends PropertyAccessor> derivedClass) {
        // Resets every declared variable to the default of its type, whatever its usage pattern,
        // so the instance keeps no references to the last run's data.
        for (Parameter property : variableDeclarations) {
            try {
                derivedClass.getField(property.getName()).set(this, property.getType().getDefault());
            } catch (Exception e) {
                // Nur loggen... sieht nach einem Fehler aus aber dann sollten wir uns darum kümmern
                // das unsere Variable/Propertiesdeklaration richtig ist.
                LogHelper.logError("Failed to set variable value", e);
            }
        }
    }

    /**
     * Ausführen von Xpath-Anweisungen
     * @param baseObject Startobjekt
     * @param expression XPath-Ausdruck
     * @param targetType Name des Rückgabetyps
     * @param context Kontext mit Namespaces und Variablen
     * @return Ergebnis der Auswertung
     * @throws Exception
     */
    public Object xpath(Message baseObject, String expression, String targetType, ExpressionContext context) throws Exception {

        if (baseObject != null && !(baseObject instanceof Message)) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.only_a_message_is_allowed_as_start_object"), false);
        }

        // targetType is a type name resolved through BaseType.lookup. Namespaces and variables
        // come from the passed context, not from _ctxt_.
        return MessageAcessor.evalXPath(baseObject, expression, 
        		BaseType.lookup(targetType), 
                context.getNamespaceDecls(),
                context.getVariableContainer());
    }

    /**
     * Main-Ausführungs-Methode für Skriptobjekte
     */
    public abstract void execute();

    /**
     * Liefert den Namen des Ausführenden Objektes (Activity/Event/...)
     * @return der Name des derzeitigen Objektes
     */
    public String getOwnerName() throws EpiBaseException {
        return ownerElement.getName();
    }

    /**
     * Liefert das derzeitige Objekt
     * @return das derzeitige Objekt
     */
    public ScenarioElement getOwnerElement() {
        return this.ownerElement;
    }

    /**
     * Liefert den Namen des derzeitigen Scenarios
     * @return der Name des Scenarios
     */
    public String getScenarioName() throws EpiBaseException {
        // Looks up the persistence service and reads the scenario on every call.
        PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(ownerElement.getProcessScenarioID());
        return scenario.getName();
    }
    
    /**
     * Liefert den Benutzer gemäß Namen zurück
     */
    public static PrincipalReference findUserByName(String scenarioIdentifier, String userName) throws EpiBaseException {
    	// Static, so the scenario identifier has to be passed in explicitly.
    	SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    	return securityService.findUserByName(scenarioIdentifier, userName);
    }

    /**
     * Liefert die Gruppe gemäß Namen zurück
     */
    public static PrincipalReference findGroupByName(String scenarioIdentifier, String groupName) throws EpiBaseException {
    	SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    	return securityService.findGroupByName(scenarioIdentifier, groupName);
    }

    /**
     * Liefert den Principal (Benutzer oder Gruppe) gemäß Namen zurück.
     * Es ist empfehlenswert, stattdessen User oder Gruppe explizit
     * anzusprechen.
     */
    public static PrincipalReference findPrincipalByName(String scenarioIdentifier, String principalName) throws EpiBaseException {
    	SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    	// Finds principals of either kind. When a user and a group share a name, the security
    	// service decides which is returned.
    	return securityService.findPrincialByName(scenarioIdentifier, principalName);
    }

    /**
     * Liefert den Principal gemäß Namen zurück.
     * Es wird dabei im Scenario "WORKLIST" gesucht.
     */
    public static PrincipalReference findWorklistPrincipalByName(String principalName) throws EpiBaseException {
    	SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    	// The worklist helpers always search the fixed scenario identifier WORKLIST instead of the
    	// owner's scenario.
    	return securityService.findPrincialByName("WORKLIST", principalName);
    }

    /**
     * Liefert den Benutzer gemäß Namen zurück
     * Es wird dabei im Scenario "WORKLIST" gesucht.
     */
    public static PrincipalReference findWorklistUserByName(String userName) throws EpiBaseException {
    	SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    	return securityService.findUserByName("WORKLIST", userName);
    }

    /**
     * Liefert die Gruppe gemäß Namen zurück
     * Es wird dabei im Scenario "WORKLIST" gesucht.
     */
    public static PrincipalReference findWorklistGroupByName(String groupName) throws EpiBaseException {
    	SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    	return securityService.findGroupByName("WORKLIST", groupName);
    }
}
