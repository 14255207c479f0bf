/*
 * Runs the service layer end to end on the sample interface. It first writes the generated WSDL to
 * a local file. It then serializes a sample call to a local XML file and feeds that same XML back
 * into the implementation. One InterfaceDesc drives all three steps. The DOMReader reads the
 * document that the DOMEmitter built, so the emitter's elements must all be closed before reading
 * starts.
 */
package emds.webservice.test;

import emds.epi.impl.util.XMLHelper;
import emds.util.wsdl.WSDL;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.xml.WSDLEmitter;
import emds.webservice.factory.WSException;
import emds.webservice.factory.WSServiceAnalyzer;
import emds.webservice.transformer.DOMEmitter;
import emds.webservice.transformer.DOMReader;
import emds.webservice.type.InterfaceDesc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Tester
{
    public static void main(String[] args) throws WSException, XMLStreamException, IOException, TransformerException, SAXException
    {
    	InterfaceDesc desc=WSServiceAnalyzer.analyzeInterface(SimpleTest.class);

    	WSDLEmitter wsdlemitter=new WSDLEmitter();
    	
    	// The WSDL composition and the namespace both come from the analyzed description, so the
    	// exported WSDL matches the operations that are invoked below.
    	WSDLComposition compo=desc.getWSDLBase();
    	WSDL wsdl=compo.getWSLD(desc.getNamespace());
    	Element elem=wsdlemitter.exportWSDL(compo, wsdl, "");
    	
    	FileOutputStream fOut=new FileOutputStream(new File("c:/test.wsdl"));
    	XMLHelper.writeNode(fOut, elem, "UTF-8", true);
    	fOut.close();
        
    	System.out.println(desc);

    	FileOutputStream out=new FileOutputStream(new File("c:/test.xml"));
    	
        DOMEmitter emitter=new DOMEmitter("urn:emds","emds");
        List<String> array=new ArrayList<>();
        array.add("1");
        array.add("2");
        array.add("3");
        
        // With the emitter's stack empty, this wrapper becomes the document root, and everything
        // writeInvocation writes before closeElement is nested beneath it.
        emitter.createElement("invocation");
        desc.getOperation("test").writeInvocation(emitter, new Object[] {"TEST1",array,new TestClass()});
        emitter.closeElement();
    	XMLHelper.writeNode(out, emitter.getDocument());
    	out.close();
        
        
        // The reader starts at the document element, which is the wrapper the arguments were
        // written under, and anything invoke writes goes to a separate, new emitter.
        DOMReader reader=new DOMReader("urn:emds",emitter.getDocument());
        desc.getOperation("test").invoke(new TestImpl(), reader, new DOMEmitter("urn:emds","x"));
    }
    
}
