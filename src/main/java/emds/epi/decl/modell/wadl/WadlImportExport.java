/*
 * Runs an import and export round trip from the command line. main parses Input.wadl in SERVICE
 * mode and writes the parsed resources to Export.wadl in ISO-8859-1. importResources must run
 * before exportResources, because export writes the resources field, which stays null until an
 * import sets it.
 */
package emds.epi.decl.modell.wadl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.OrchestraFactoryLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Testet Export und Import eines WADL-Dokuments.
 * 
 */
public class WadlImportExport {
	
	static final String dirpath = "D:/Orchestra/Doku/Requirements/REST";
	
	private File inputFile = new File(dirpath, "Input.wadl");
	private File exportFile =new File(dirpath, "Export.wadl");
	private Resources resources;

	public void importResources() throws XMLStreamException, IOException, ConfigurationException {
		final FileInputStream input = new FileInputStream(inputFile);
		final XMLImporter reader = new XMLImporter(input, XMLImporter.ImportMode.SERVICE);
		resources = reader.readResources();
		input.close();
	}

	public void exportResources(String encoding) throws XMLStreamException, IOException {
		FileOutputStream outStream = new FileOutputStream(exportFile);
		XMLOutputFactory factory = OrchestraFactoryLoader.newXMLOutputFactory();
		// The same encoding goes to the stream writer and to the XML declaration written by
		// XMLExporter, so the bytes written match the declared encoding.
		XMLStreamWriter xmlWriter = factory.createXMLStreamWriter(outStream, encoding);
		final XMLExporter writer = new XMLExporter(xmlWriter, encoding);
		writer.writeResources(resources);
		xmlWriter.close();
		outStream.close();
	}

    public static void main(String[] args) throws XMLStreamException, IOException, ConfigurationException {
		final WadlImportExport tester = new WadlImportExport();
		tester.importResources();
		tester.exportResources("ISO-8859-1");
	}
}
