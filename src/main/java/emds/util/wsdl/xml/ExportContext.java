/*
 * Hands out namespace prefixes during export and writes the collected declarations onto the root
 * element. The map goes from namespace URI to prefix, and unknown URIs get generated prefixes DT1,
 * DT2 and so on from one running counter.
 */
package emds.util.wsdl.xml;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExportContext {
	int count = 1;
	Map <String, String> uriMap = new HashMap<String, String>() ;
	
	/**
	 * Clears the mappings but not the counter, so after DT1 and DT2 the next generated prefix is
	 * DT3.
	 */
	public void init () {
		uriMap.clear ();
	}
	
    public void addURI (String prefix, String uri) {
        // The URI is the key, so a later call for the same URI replaces its prefix.
        uriMap.put (uri, prefix); 	
    }
    
    public String addURI (QName name) {
    	return addURI (name.getNamespaceURI ());
    }
    
    public String addURI (String uri) {
    	if (!uriMap.containsKey (uri)) {
    		String prefix = "DT" + count++;
        	uriMap.put (uri, prefix);
        	return prefix;
    	}
    	else {
    		return uriMap.get (uri);
    	}
    }
    
    public String prefix (String uri) {
    	String prefix = uriMap.get (uri);
    	if (prefix == null) {
    		prefix = "DT" + count ++;
    		uriMap.put (uri, prefix);
    	}
    	return prefix;
    	
    }
    
    public void export (Element wsdl, Document document) {
    	// Each entry becomes an xmlns:prefix attribute whose value is the URI, so this belongs
    	// after all prefixes are handed out.
    	for (Map.Entry <String, String> entry : uriMap.entrySet ()) {
    		wsdl.setAttribute ("xmlns:" + entry.getValue (), entry.getKey ());
    	}
    }
}
