/*
 * Lets an element carry free documentation text together with a list of references to media
 * elements as links.
 */
package emds.epi.decl.modell;

import java.util.List;

/**
 * Provides inline documentation elements.
 * 
 */
public interface InlineDocumenatation {

	public void setDocumentation(String docu);
	
	public String getDocumentation();
	
	public void setDocumenationLinks(List<Reference<MediaElement>> links);
	
	public List<Reference<MediaElement>> getDocumenationLinks();
}
