/*
 * Applies and reverses the compression steps listed under TransportPlugins and DataTransforms of a
 * message, acting on the base64 payload at TransportBody, Data, Base64CharSequence below the root
 * element. Both public methods decode that payload and walk the transform elements in document
 * order, feeding each step's output into the next. They then write the final bytes back as base64
 * and build a new message of the same type. The compress direction also records each step's input
 * and output sizes as InputData and OutputData elements. A message without TransportPlugins is
 * returned as it was passed in.
 */
package emds.epi.impl.message.module;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.Base64;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExtraPluginModul
{
   /**
    * Namespace of the Data and Base64CharSequence elements; TransportBody itself is looked up with
    * no namespace.
    */
   final static String TRANSPORT_NS = "http://www.extra-standard.de/namespace/components/1";

   /**
    * Namespace of DataTransforms and Algorithm, and of the InputData and OutputData elements added
    * when compressing.
    */
   final static String PLUGINS_NS = "http://www.extra-standard.de/namespace/plugins/1";

   /**
    * Follows the path root, TransportBody, Data, Base64CharSequence, which the message must
    * contain, and returns the decoded payload bytes.
    */
   private static byte[] obtainTransportBody( Document doc )
   {
      // Grundlegende Struktur des Dokumentes
      Element transport = XMLHelper.getFirstChildElement( doc.getDocumentElement(), new QName( "TransportBody" ) );

      // Selktor finden
      Element data = XMLHelper.getFirstChildElement( transport, new QName( TRANSPORT_NS, "Data" ) );

      // Selktor finden
      Element base64 = XMLHelper.getFirstChildElement( data, new QName( TRANSPORT_NS, "Base64CharSequence" ) );

      // Daten dekodieren
      return Base64.decode( XMLHelper.getTextContent( base64 ), false );

   }

   /**
    * Writes the new payload through the same element path as obtainTransportBody, replacing all
    * children of Base64CharSequence with a single base64 text node.
    */
   private static void modifyTransportBody( Document document, byte[] byteData )
   {
      // Grundlegende Struktur des Dokumentes
      Element transport = XMLHelper.getFirstChildElement( document.getDocumentElement(), new QName( "TransportBody" ) );

      // Selktor finden
      Element data = XMLHelper.getFirstChildElement( transport, new QName( TRANSPORT_NS, "Data" ) );

      // Selktor finden
      Element base64 = XMLHelper.getFirstChildElement( data, new QName( TRANSPORT_NS, "Base64CharSequence" ) );

      while( base64.getFirstChild() != null )
      {
         base64.removeChild( base64.getFirstChild() );
      }
      // The text node is created from the same document, which appendChild requires.
      base64.appendChild( document.createTextNode( Base64.encodeBytes( byteData ) ) );
   }

   /**
    * Compresses the payload according to the declared transforms and annotates each transform with
    * the byte counts before and after its step.
    */
   public static Message transformMessageWithPlugins( Message input ) throws EpiBaseException
   {
      DOMRepresentation domContent = input.getContent( DOMRepresentation.class );

      MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance( "MessageStore", MessageStore.class );

      MessageDOMBuilder messageBuilder = null;

      Document document = null;

      document = domContent.getDocumentClone();

      // The payload is decoded before the check for TransportPlugins, and outside the try, so
      // errors from this call are not wrapped as a TechnicalException.
      byte[] transportData = obtainTransportBody( document );

      // plugin chain finden
      Element transportPlugin = XMLHelper.getFirstChildElement( document.getDocumentElement(),
         new QName( "TransportPlugins" ) );
      if( transportPlugin == null )
      {
         // Without a TransportPlugins element nothing is transformed, and the same input message
         // object is returned rather than a rebuilt copy.
         return input;
      }

      Element dataTransform = XMLHelper.getFirstChildElement( transportPlugin,
         new QName( PLUGINS_NS, "DataTransforms" ) );

      // compress message
      try
      {
         // Transforms are processed in document order; transportData carries each step's output
         // into the next step.
         Element elementTransform = XMLHelper.getFirstChildElement( dataTransform, "*" );

         while( elementTransform != null )
         {
            Element inputData, outputData;

            // Derzeit wird nur Compression unterstützt
            if( elementTransform.getLocalName().equals( "Compression" ) == false )
            {
               // Any transform other than Compression aborts the whole call. Because it is thrown
               // inside the try, this exception is caught below and wrapped again under the
               // generic compression failure message.
               throw new TechnicalException( LocalizedStringRepository.get( "exception.compression_currently_not_supported:_{0}",
                  new Object[] { elementTransform.getLocalName() } ), false );
            }

            Element algorithm = XMLHelper.getFirstChildElement( elementTransform, new QName( PLUGINS_NS, "Algorithm" ) );

            ByteArrayInputStream bIn = new ByteArrayInputStream( transportData );

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            // Sizes are taken before and after the step; for example, 1000 payload bytes that gzip
            // to 300 are recorded as InputData bytes="1000" and OutputData bytes="300".
            int inputSize = transportData.length;
            int outputSize = 0;

            // The step is chosen by exact match on the id attribute; an id that matches none of
            // the three branches leaves the data as it is, the same as NONE.
            if( algorithm.getAttribute( "id" )
               .equals( "http://www.extra-standard.de/transforms/compression/GZIP" ) == true )
            {
               GZIPOutputStream out = new GZIPOutputStream( bOut );

               StreamHelper.copyToStream( bIn, out );

               // finish writes the gzip trailer, so bOut holds a complete stream before
               // toByteArray reads it.
               out.finish();
               out.close();
               transportData = bOut.toByteArray();
            }
            else if( algorithm.getAttribute( "id" ).equals( "http://www.extra-standard.de/transforms/compression/ZIP" ) == true )
            {
               ZipOutputStream out = new ZipOutputStream( bOut );

               // The archive holds a single entry named data.txt, and
               // createOriginalMessageFromPlugins reads back only the first entry.
               out.putNextEntry( new ZipEntry( "data.txt" ) );

               StreamHelper.copyToStream( bIn, out );

               // Closing writes the archive's central directory, which must happen before bOut is
               // read.
               out.close();
               transportData = bOut.toByteArray();

            }
            else if( algorithm.getAttribute( "id" ).equals( "http://www.extra-standard.de/transforms/compression/NONE" ) == true )
            {
               // nothing to do
            }

            outputSize = transportData.length;

            // Hier kommen die Daten hin
            inputData = document.createElementNS( PLUGINS_NS, "InputData" );
            // Sizes are stored as decimal strings, and both elements are appended after the
            // existing children of the transform element.
            inputData.setAttribute( "bytes", "" + inputSize );
            outputData = document.createElementNS( PLUGINS_NS, "OutputData" );
            outputData.setAttribute( "bytes", "" + outputSize );

            elementTransform.appendChild( inputData );
            elementTransform.appendChild( outputData );

            // Falls noch ein weiterer kommt:

            elementTransform = XMLHelper.getNextSiblingElement( elementTransform, new QName( PLUGINS_NS, "*" ) );
         }

         // Only the bytes left after every step are written back; intermediate results exist only
         // in transportData.
         ExtraPluginModul.modifyTransportBody( document, transportData );

         Map<String, String> props = new HashMap<String, String>();
         messageBuilder = msgStore.getMessageBuilder( input.getMessageType(), props, MessageDOMBuilder.class, false );
         messageBuilder.buildMessageContentFromDOMSource( document );

         return messageBuilder.getMessage();

      }
      catch( Exception e )
      {
         throw new TechnicalException( LocalizedStringRepository.get( "exception.failed_to_compress_base64_data." ), e, true );
      }
      finally
      {
         ResourceHelper.close( messageBuilder );
      }
   }

   /**
    * Decompresses the payload according to the declared transforms, walking them in document order
    * as transformMessageWithPlugins does, and adds no size elements.
    */
   public static Message createOriginalMessageFromPlugins( Message input ) throws EpiBaseException
   {
      DOMRepresentation domContent = input.getContent( DOMRepresentation.class );

      MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance( "MessageStore", MessageStore.class );

      MessageDOMBuilder messageBuilder = null;

      Document document = null;

      document = domContent.getDocumentClone();

      byte[] transportData = obtainTransportBody( document );

      // plugin chain finden
      Element transportPlugin = XMLHelper.getFirstChildElement( document.getDocumentElement(),
         new QName( "TransportPlugins" ) );
      if( transportPlugin == null )
      {
         // Without a TransportPlugins element, the same input message object is returned
         // unchanged.
         return input;
      }

      Element dataTransform = XMLHelper.getFirstChildElement( transportPlugin,
         new QName( PLUGINS_NS, "DataTransforms" ) );

      // decompress message
      try
      {
         Element elementTransform = XMLHelper.getFirstChildElement( dataTransform, "*" );

         while( elementTransform != null )
         {
            // Derzeit wird nur Compression unterstützt
            if( elementTransform.getLocalName().equals( "Compression" ) == false )
            {
               throw new TechnicalException( LocalizedStringRepository.get( "exception.compression_currently_not_supported:_{0}",
                  new Object[] { elementTransform.getLocalName() } ), false );
            }

            Element algorithm = XMLHelper.getFirstChildElement( elementTransform, new QName( PLUGINS_NS, "Algorithm" ) );

            ByteArrayInputStream bIn = new ByteArrayInputStream( transportData );

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            if( algorithm.getAttribute( "id" )
               .equals( "http://www.extra-standard.de/transforms/compression/GZIP" ) == true )
            {
               // GZIPInputStream reads the gzip header in its constructor, so data that is not
               // gzip fails here and is reported through the catch below.
               GZIPInputStream in = new GZIPInputStream( bIn );

               StreamHelper.copyToStream( in, bOut );
               bOut.close();
               transportData = bOut.toByteArray();
            }
            else if( algorithm.getAttribute( "id" ).equals( "http://www.extra-standard.de/transforms/compression/ZIP" ) == true )
            {
               ZipInputStream in = new ZipInputStream( bIn );

               // getNextEntry positions the stream on the first zip entry, and only that entry is
               // read.
               in.getNextEntry();

               StreamHelper.copyToStream( in, bOut );

               bOut.close();
               transportData = bOut.toByteArray();
            }
            else if( algorithm.getAttribute( "id" ).equals( "http://www.extra-standard.de/transforms/compression/NONE" ) == true )
            {
               // nothing to do
            }

            // Falls noch ein weiterer kommt:

            elementTransform = XMLHelper.getNextSiblingElement( elementTransform, new QName( PLUGINS_NS, "*" ) );
         }

         // The decompressed bytes replace the payload as base64, so the body holds the encoded
         // original data again.
         ExtraPluginModul.modifyTransportBody( document, transportData );

         Map<String, String> props = new HashMap<String, String>();
         messageBuilder = msgStore.getMessageBuilder( input.getMessageType(), props, MessageDOMBuilder.class, false );
         messageBuilder.buildMessageContentFromDOMSource( document );

         return messageBuilder.getMessage();

      }
      catch( Exception e )
      {
         // Errors in the decompress direction are reported under the same message key as those in
         // the compress direction.
         throw new TechnicalException( LocalizedStringRepository.get( "exception.failed_to_compress_base64_data." ), e, true );
      }
      finally
      {
         ResourceHelper.close( messageBuilder );
      }

   }

}
