/*
 * Resolves process scenario elements: loads all elements of one type from a ProcessScenario, or,
 * through the PersistenceService taken from the ServiceRegistry, finds one deployed element by
 * name, returns its reference, or maps every name to its reference for one scenario ID. It also
 * unpacks a zipped scenario into a folder named after the scenario, refusing entries whose path
 * leaves that folder.
 */
package emds.epi.impl.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Contains helper functions for process scenarios.
 * 
 */
public class ProcessScenarioHelper {
    /**
     * Loads all objects in a process scenario.
     * @param ps			process scenario
     * @param requiredObjects	class of required objects 
     * @return List of deployed elements in the scenario.
     * @throws EpiBaseException    any exception raised is used.
     */
    static public <T extends ScenarioElement> List<T> loadScenarioElements (ProcessScenario ps, Class<T> requiredObjects) throws EpiBaseException {
		 List<T> resultList = new ArrayList<>();
		
		 List<Reference<T>> objects = ps.getElements(requiredObjects);
		 // A null element list from the scenario is treated like an empty one, so the caller gets
		 // an empty list rather than null.
		 if (objects == null) return resultList;
		
		 for (Reference<T> ref : objects) {
			 // References are loaded one by one in list order; an exception from load aborts the
			 // whole call and no partial list is returned.
			 resultList.add(ps.load(ref));
		 }
		 return resultList;
    }

    
    static public <T extends ScenarioElement> T lookupScenarioElement(String scenarioID, Class<T> elementclass, String name) throws EpiBaseException {
        
        // The service is looked up by name and interface on each call; its provider then lists the
        // elements of elementclass deployed for scenarioID.
        PersistenceService persistence = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        PersistenceProvider<T> provider = persistence.getPersistenceProvider(elementclass);
        
        List<ScenarioElementInfo<T>> infolist = provider.listDeployedScenarioElementsWithInfo(scenarioID);
        
        for (ScenarioElementInfo<T> info: infolist){
            // The first element whose name matches wins; a null name never matches, so it ends in
            // the ConfigurationException below.
            if (info.getName().equals(name)) {
                Reference<T> ref = info.getReference();
                return provider.loadLastElementByID(ref);
            }
        }
        throw new ConfigurationException (LocalizedStringRepository.get("exception.unknown_scenario_element_{0}", new Object[]{name}));
    }

    
    static public <T extends ScenarioElement> Reference<T> findScenarioElement(String scenarioID, Class<T> elementclass, String name) throws EpiBaseException {
        
        PersistenceService persistence = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        PersistenceProvider<T> provider = persistence.getPersistenceProvider(elementclass);
        
        
        List<ScenarioElementInfo<T>> infolist = provider.listDeployedScenarioElementsWithInfo(scenarioID);
        
        for (ScenarioElementInfo<T> info: infolist){
            // Same search as lookupScenarioElement, but only the reference is returned and nothing
            // is loaded.
            if (info.getName().equals(name)) return info.getReference();
        }
        throw new ConfigurationException (LocalizedStringRepository.get("exception.{0}_not_available_in_the_repository", new Object[]{name}));
    }

    
    static public <T extends ScenarioElement> Map<String,Reference<T>> createElementMapForType(String scenarioID, Class<T> elementclass) throws EpiBaseException {
        PersistenceService persistence = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        PersistenceProvider<T> provider = persistence.getPersistenceProvider(elementclass);

        List<ScenarioElementInfo<T>> infolist = provider.listDeployedScenarioElementsWithInfo(scenarioID);
        
        Map<String, Reference<T>> result = new HashMap<>();
        
        for (ScenarioElementInfo<T> info: infolist){
            // If two deployed elements share a name, the later one in the list replaces the
            // earlier one in the map.
            result.put(info.getName(), info.getReference());
        }
        return result;
    }

    
    static public void unpackScenario(String scenarioName, File destLocation, InputStream inputStream) throws IOException {
           
        File scenariofolder = new File(destLocation, scenarioName);
        ZipInputStream zipis = new ZipInputStream (inputStream);
        FileOutputStream fos;
        
        scenariofolder.mkdirs();
        // The trailing separator makes the prefix test exact: for folder /d/scen, an entry
        // resolving to /d/scen2/x does not start with /d/scen/ and is refused, and ../x resolves
        // beside the folder and is refused too.
        String folderPath = scenariofolder.getCanonicalPath() + File.separator;
        ZipEntry entry = zipis.getNextEntry();
        while (entry != null) {
            File targetFile = new File(scenariofolder, entry.getName());
            // refuse entries that would be written outside the scenario folder
            if (!targetFile.getCanonicalPath().startsWith(folderPath)) {
                throw new IOException("Invalid zip entry: " + entry.getName());
            }
            if (entry.isDirectory()) {
                targetFile.mkdirs();
            } else {
                // Parent folders are created because a zip may list a file before, or without, its
                // directory entry.
                targetFile.getParentFile().mkdirs();
                fos = new FileOutputStream(targetFile);
                StreamHelper.copyToStream(zipis, fos);
                fos.close();
            }
            // getNextEntry moves past any unread remainder of the previous entry before returning
            // the next one, or null at the end.
            entry = zipis.getNextEntry();
        };
    }


}
