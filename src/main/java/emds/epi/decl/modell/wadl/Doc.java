/*
 * Holds a title and text content for documentation, writes them as a doc element, and reads them
 * back from one.
 */
package emds.epi.decl.modell.wadl;

import javax.xml.stream.XMLStreamException;

public class Doc {
    private String title;
    private String content;

    public Doc(String title) {
        this.title = title;
    }

    public Doc(Doc src) {
        this.title = src.title;
        this.content = src.content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasTitle() {
        return (title != null) && !title.isEmpty();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void export(XMLExporter writer) throws XMLStreamException {
        // Writes nothing when the title is null or empty and the content is also null or empty; an
        // empty-string title with content still gets an empty title attribute.
        if (!hasTitle() && ((content == null) || content.isEmpty())) {
            return;
        }
        writer.startElement("doc");
        if (title != null) {
            writer.writeAttribute("title", title);
        }
        if (content != null) {
            writer.writeTextContent(content);
        }
        writer.endElement();
    }
    
    private Doc() {
    }
    
    /**
     * The title attribute is taken before readContentText consumes the element's text.
     */
    public static Doc readFrom(XMLImporter reader) throws XMLStreamException {
        Doc doc = new Doc();
        doc.setTitle(reader.getAttribute("title"));
        doc.setContent(reader.readContentText());
        return doc;
    }

}
