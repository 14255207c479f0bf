/*
 * Loads three XML configurations from the classpath (scriptlets, loop descriptors and scenario
 * templates) into in-memory lists, then serves them as arrays or looks entries up by name. All
 * three loads run once, in the private constructor, when getInstance is first called. Each loader
 * empties its list and hands a fixed resource path to ClasspathResourceFinder, whose hook parses
 * every stream it is given and appends the results to that same list. Loop descriptors are read
 * with a StAX stream reader; scriptlets and templates are parsed into DOM trees and walked element
 * by element, sharing the parameter-list helper. Parse errors are logged rather than thrown, so
 * entries read before a failure stay in the list.
 */
package emds.epi.impl.modell.type;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.ScriptLet;
import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.process.LoopDescriptor;
import emds.epi.decl.modell.template.ScenarioTemplate;
import emds.epi.decl.server.ScriptionService.ScriptConfiguration;
import emds.epi.impl.util.XMLHelper;
import emds.util.ClasspathResourceFinder;
import emds.util.Enums;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProcessModellTypeFinder {

    /**
     * Shared by all three loaders; every parse failure is reported here at SEVERE level instead of
     * reaching the caller.
     */
    private static Logger logger = Logger.getLogger("emds.epi");    //$NON-NLS-1$

    /**
     * Paths relative to the classpath root, passed unchanged to ClasspathResourceFinder.
     */
    static final String scriptletsFilename = "config/orchestra_scriptlets.xml"; //$NON-NLS-1$
    static final String loopScriptFilename = "config/loop_descriptors.xml";     //$NON-NLS-1$
    static final String scenarioTemplatesFilename = "config/scenario_template.xml";     //$NON-NLS-1$

    /**
     * Filled only during construction; each load method creates its list before searching, so no
     * getter or lookup sees null.
     */
    private List<LoopDescriptor> loopDescriptors;
    private List<ScenarioTemplate> scenarioTemplates;

    private List<ScriptLet>  scriptlets;

    /**
     * None of the three loaders reads another's list, so the order of these calls does not change
     * what ends up loaded.
     */
    private ProcessModellTypeFinder() {
        loadScriptlets();
        loadLoopDescriptors();
        loadScenarioTemplates();
    }

    private static ProcessModellTypeFinder instance = null;

    /**
     * The first call builds the instance and with it parses all configuration files; later calls
     * return the same object without reloading.
     */
    public static ProcessModellTypeFinder getInstance() {
        if (instance == null) {
            instance = new ProcessModellTypeFinder();
        }
        return instance;
    }

    public LoopDescriptor[] getLoopDescriptors() {
        loopDescriptors.toArray();
        // The array is sized exactly, so toArray fills it instead of allocating another; callers
        // get a new array, not the backing list.
        int cnt = loopDescriptors.size();
        return loopDescriptors.toArray(new LoopDescriptor[cnt]) ;
    }

    /**
     * Linear scan by exact, case-sensitive name; if two descriptors share a name the earlier one
     * wins, and null means no match.
     */
    public LoopDescriptor lookupLoopDescriptor(String identifier) {
        for(LoopDescriptor desc : loopDescriptors) {
            if(desc.getName().equals(identifier)) return desc;
        }
        return null;
    }

    /**
     * Resetting the list here means every descriptor found comes from the resources reported by
     * this search.
     */
    private void loadLoopDescriptors() {
        loopDescriptors = new ArrayList<>();
        ClasspathResourceFinder.findRessources(loopScriptFilename, new ClasspathResourceFinder.RessourceHook() {
            @Override
            public void onRessuourceFound(ClassLoader classLoader, URL resourceURL, InputStream input) {
                loadLoopDescriptors(input);
            }
        });
    }

    /**
     * Expects a loop_descriptors root whose children are empty loop elements carrying all data as
     * attributes; a require mismatch throws XMLStreamException, which ends parsing of this stream
     * but keeps descriptors already added.
     */
    private void loadLoopDescriptors(InputStream dataStream) {
        try {
            BufferedInputStream bis = new BufferedInputStream(dataStream);
            XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
            XMLStreamReader reader = factory.createXMLStreamReader(bis);
            // Moves past the prolog, whitespace and comments to the root start tag.
            reader.nextTag();
            reader.require(XMLStreamReader.START_ELEMENT, null, "loop_descriptors"); //$NON-NLS-1$
            // Yields either the first loop start tag or, for an empty root, its end tag, which
            // skips the while loop and goes straight to the final check.
            int eventType = reader.nextTag();
            while (eventType==XMLStreamReader.START_ELEMENT) {
                reader.require(XMLStreamReader.START_ELEMENT, null, "loop"); //$NON-NLS-1$
                // Attributes that are absent come back as null and reach the LoopDescriptor
                // constructor as null.
                String name = reader.getAttributeValue(null, "name"); //$NON-NLS-1$
                String impoStmt = reader.getAttributeValue(null, "import"); //$NON-NLS-1$
                String initExpr = reader.getAttributeValue(null, "initexpr"); //$NON-NLS-1$
                String checkExpr = reader.getAttributeValue(null, "checkexpr"); //$NON-NLS-1$
                String incrExpr = reader.getAttributeValue(null, "increxpr"); //$NON-NLS-1$
                String initPanel = reader.getAttributeValue(null, "initPanel"); //$NON-NLS-1$
                // A ConfigurationException drops only this one loop; reading continues with the
                // next element.
                try {
                    LoopDescriptor descriptor = new LoopDescriptor(name,initExpr,checkExpr,incrExpr,impoStmt,initPanel);
                    loopDescriptors.add(descriptor);
                } catch(ConfigurationException e) {
                    logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.error_while_loading_loop_descriptors"), e); //$NON-NLS-1$
                }
                // Must land on the closing tag of the same loop, so a loop element with child
                // elements or non-whitespace text fails the require below.
                eventType = reader.nextTag();
                reader.require(XMLStreamReader.END_ELEMENT, null, "loop"); //$NON-NLS-1$
                // advance past the closing loop tag to the next loop element or the closing root tag
                eventType = reader.nextTag();
            }
            reader.require(XMLStreamReader.END_ELEMENT, null, "loop_descriptors"); //$NON-NLS-1$
            bis.close();
        } catch(IOException ioe) {
            logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.error_while_loading_loop_descriptors"), ioe); //$NON-NLS-1$
        } catch(XMLStreamException xse) {
            logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.error_while_loading_loop_descriptors"), xse); //$NON-NLS-1$
        }
    }
    /**
     * A null key returns null without a repository lookup.
     */
    private static String getLocalized(String key) {
        if(key==null) return null;
        return LocalizedStringRepository.get(key);
    }
    /**
     * Each scriptlet needs a code child element; without it the getAttribute call throws, and the
     * catch in loadScriptlets stops that file.
     */
    private ScriptConfiguration loadCode(Element scriptLet,String description) {
        ScriptConfiguration result = new ScriptConfiguration();
        result.setDescription(description);
        Element elementCode   = XMLHelper.getFirstChildElement(scriptLet, "code"); //$NON-NLS-1$
        Element elementImport = XMLHelper.getFirstChildElement(scriptLet, "import"); //$NON-NLS-1$

        result.setLanguage(elementCode.getAttribute("language")); //$NON-NLS-1$
        result.setScript(XMLHelper.getTextContent(elementCode));
        result.setImports(XMLHelper.getTextContent(elementImport));

        // The scriptlet's parameter children become the script's parameter list.
        result.setScriptParameters(loadParameterList(scriptLet));
        return result;
    }

    /**
     * Linear scan on the id attribute; the first matching scriptlet is returned, null if none.
     */
    public ScriptLet lookupScriptLet(String identifier) {
        for(ScriptLet scriptlet : scriptlets) {
            if(scriptlet.getIdentifier().equals(identifier))
                return scriptlet;
        }
        return null;
    }
    private void loadScriptlets() {

        scriptlets = new ArrayList<>();
        ClasspathResourceFinder.findRessources(scriptletsFilename, new ClasspathResourceFinder.RessourceHook() {
            @Override
            public void onRessuourceFound(ClassLoader classLoader, URL resourceURL, InputStream input) {
                loadScriptlets(input);
            }
        });
    }

    /**
     * Expects a document whose root holds scriptlet elements, each carrying attributes plus code,
     * import and parameter children.
     */
    private void loadScriptlets(InputStream dataStream) {
        try {
            BufferedInputStream bis = new BufferedInputStream(dataStream);
            Document doc = XMLHelper.getDocumentBuilder().parse(bis);
            Element root = doc.getDocumentElement();
            Element scriptLet = XMLHelper.getFirstChildElement(root, "scriptlet"); //$NON-NLS-1$
            while(scriptLet!=null) {
                // Localized once and used for both the ScriptLet and its ScriptConfiguration, so
                // the two descriptions always agree.
                String description = getLocalized(scriptLet.getAttribute("description")); //$NON-NLS-1$
                ScriptLet model = new ScriptLet();

                model.setDescription(description);
                model.setIdentifier(scriptLet.getAttribute("id")); //$NON-NLS-1$
                model.setName(getLocalized(scriptLet.getAttribute("name"))); //$NON-NLS-1$
                model.setScript(loadCode(scriptLet,description));

                model.setActivityGroup(getLocalized(scriptLet.getAttribute("activity"))); //$NON-NLS-1$
                // The editor class and validator are stored as raw attribute text, unlike name,
                // description and activity, which are localized.
                model.setExtEditorClass(scriptLet.getAttribute("extEditor")); //$NON-NLS-1$
                model.setExtValidator(scriptLet.getAttribute("validator")); //$NON-NLS-1$
                // DOM getAttribute returns an empty string for a missing attribute, so hide is
                // true only when the value is "true" in any letter case.
                model.setHideScript(scriptLet.getAttribute("hide").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$

                scriptlets.add(model);

                scriptLet = XMLHelper.getNextSiblingElement(scriptLet, "scriptlet");     //$NON-NLS-1$
            }
            bis.close();
        } catch(Exception ioe) {
            logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.error_while_loading_adapter_descriptions"), ioe); //$NON-NLS-1$
        }
    }
    /**
     * @return Returns the loaded scriptlets.
     */
    public ScriptLet[] getScriptlets() {
        int cnt = scriptlets.size();
        return  scriptlets.toArray(new ScriptLet[cnt]);
    }
    /**
     * Builds one Parameter per parameter child: the type comes from BaseType.lookup, usage is
     * matched case-insensitively with INPUT as fallback, and required is true only for "true" in
     * any case, so a missing attribute gives false.
     */
    private List<Parameter> loadParameterList(Element parent) {
        Element parameter = XMLHelper.getFirstChildElement(parent, "parameter"); //$NON-NLS-1$
        List<Parameter> params = new ArrayList<>();
        while(parameter!=null) {
            String parameterName = parameter.getAttribute("name"); //$NON-NLS-1$
            BaseType parameterType = BaseType.lookup(parameter.getAttribute("type")); //$NON-NLS-1$
            Parameter param = new Parameter(
                    parameterName,
                    parameterType,
                    Enums.searchValueIgnoreCase(parameter.getAttribute("usage"), Parameter.UsagePattern.class, Parameter.UsagePattern.INPUT), //$NON-NLS-1$
                    Boolean.parseBoolean(parameter.getAttribute("required")), //$NON-NLS-1$
                    parameter.getAttribute("description") //$NON-NLS-1$
            );
            params.add(param);
            parameter = XMLHelper.getNextSiblingElement(parameter, "parameter");     //$NON-NLS-1$
        }
        return params;
    }

    /**
     * Each map child becomes an Assignment built from its target, source and lang attributes;
     * missing attributes arrive as empty strings.
     */
    private List<Assignment> loadAssignmentList(Element parent) {
        Element mapElement = XMLHelper.getFirstChildElement(parent, "map"); //$NON-NLS-1$
        List<Assignment> assignments = new ArrayList<>();
        while(mapElement!=null) {
            Assignment assignment = new Assignment(
                    mapElement.getAttribute("target"), //$NON-NLS-1$
                    mapElement.getAttribute("source"), //$NON-NLS-1$
                    mapElement.getAttribute("lang") //$NON-NLS-1$
            );
            assignments.add(assignment);
            mapElement = XMLHelper.getNextSiblingElement(mapElement,"map");     //$NON-NLS-1$
        }
        return assignments;
    }

    private void loadScenarioTemplates() {
        scenarioTemplates = new ArrayList<>();
        ClasspathResourceFinder.findRessources(scenarioTemplatesFilename, new ClasspathResourceFinder.RessourceHook() {
            @Override
            public void onRessuourceFound(ClassLoader classLoader, URL resourceURL, InputStream input) {
                loadScenarioTemplates(input);
            }
        });
    }

    /**
     * Each template element yields one ScenarioTemplate; its properties, assignment and
     * businesskey children are each located separately from the template element.
     */
    private void loadScenarioTemplates(InputStream dataStream) {
        try {
            BufferedInputStream bis = new BufferedInputStream(dataStream);
            Document doc = XMLHelper.getDocumentBuilder().parse(bis);
            Element root = doc.getDocumentElement();
            Element template = XMLHelper.getFirstChildElement(root, "template"); //$NON-NLS-1$
            // Declared outside the loop and reassigned for every template, so nothing carries over
            // between templates.
            Element properties = null;
            Element assignment = null;
            Element businesskey = null;
            ScenarioTemplate scenarioTemplate;
            while(template!=null) {
                scenarioTemplate = new ScenarioTemplate();

                scenarioTemplate.setName(template.getAttribute("name")); //$NON-NLS-1$
                scenarioTemplate.setDescription(template.getAttribute("desc")); //$NON-NLS-1$
                properties = XMLHelper.getFirstChildElement(template, "properties"); //$NON-NLS-1$
                while(properties!=null) {
                    // Each properties group is stored under its type attribute together with the
                    // parameters parsed from its children.
                    scenarioTemplate.addProperties(
                            properties.getAttribute("type"),  //$NON-NLS-1$
                            loadParameterList(properties)
                    );
                    properties = XMLHelper.getNextSiblingElement(properties, "properties");     //$NON-NLS-1$
                }
                assignment = XMLHelper.getFirstChildElement(template, "assignment"); //$NON-NLS-1$
                while(assignment!=null) {
                    scenarioTemplate.addAssignments(
                            assignment.getAttribute("type"), //$NON-NLS-1$
                            loadAssignmentList(assignment)
                    );
                    assignment = XMLHelper.getNextSiblingElement(assignment,"assignment");     //$NON-NLS-1$
                }
                businesskey = XMLHelper.getFirstChildElement(template, "businesskey"); //$NON-NLS-1$
                while(businesskey!=null) {
                    scenarioTemplate.addBusinessKey(
                            businesskey.getAttribute("name"), //$NON-NLS-1$
                            businesskey.getAttribute("ref") //$NON-NLS-1$
                    );
                    businesskey = XMLHelper.getNextSiblingElement(businesskey,"businesskey");     //$NON-NLS-1$
                }
                // The template is added only after all its children are read, so an exception
                // midway leaves it out of the list.
                scenarioTemplates.add(scenarioTemplate);
                template = XMLHelper.getNextSiblingElement(template,"template");     //$NON-NLS-1$
            }
            bis.close();
        } catch(Exception ioe) {
            logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.error_while_loading_serializer_type_descriptions"), ioe); //$NON-NLS-1$
        }
    }

    /**
     * Matches the argument against template names exactly; first match wins, null when none
     * matches.
     */
    public ScenarioTemplate getScenarioTemplate(String type)  {
        for (ScenarioTemplate template : scenarioTemplates)
        {
            if(template.getName().equals(type)) return template;
        }
        return null;
    }

    public ScenarioTemplate[] getScenarioTemplates()  {
        return scenarioTemplates.toArray(new ScenarioTemplate[scenarioTemplates.size()]);
    }
}
