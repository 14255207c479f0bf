/*
 * Rewrites base64 payloads inside an XML message and returns a new message built from the edited
 * DOM. The compress and extract methods select nodes with an XPath selector and the given
 * namespace declarations. For each selected element they decode its base64 text, run the bytes
 * through GZIP or ZIP compression or decompression, and write the result back as base64 text, so
 * the element holds base64 before and after. getMessageFromPayload instead decodes the first match
 * into a binary message. All three edit the document from getDocumentClone, get a builder from the
 * MessageStore service for the input's message type, and wrap any failure in a TechnicalException.
 */
package emds.epi.impl.message.module;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.BinaryMessageBuilder;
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
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jaxen.BaseXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Base64CompressionModul
{

   /**
    * Mode "GZIP" writes a gzip stream and "ZIP" a zip archive with one entry; the comparison is
    * case-sensitive.
    */
   public static Message compressMessagePart( Message input, List<NamespaceDeclaration> namespaces, String selector,
                                              String mode ) throws EpiBaseException
   {
      DOMRepresentation domContent = input.getContent( DOMRepresentation.class );

      MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance( "MessageStore", MessageStore.class );

      MessageDOMBuilder messageBuilder = null;

      Document document = null;

      document = domContent.getDocumentClone();

      // compress message
      try
      {
         // The selector is compiled with the namespace declarations so that prefixes in it
         // resolve; nodes are then selected relative to the document element.
         BaseXPath xpath = XPathHelper.initializeXPath( selector, namespaces );

         // Knoten über xpath auswählen
         List<Node> nodeList = (List<Node>) xpath.selectNodes( document.getDocumentElement() );

         for( Node node : nodeList )
         {
            // A selector can also match attributes or text nodes; only elements are rewritten, and
            // other matches pass through unchanged.
            if( !( node instanceof Element ) )
            {
               continue;
            }

            String content = XMLHelper.getTextContent( (Element) node );

            // The element's text is treated as base64 and decoded to raw bytes, so compression
            // works on the payload itself and not on its base64 characters.
            ByteArrayInputStream bIn = new ByteArrayInputStream( Base64.decode( content ) );

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            if( mode.equals( "GZIP" ) == true )
            {
               GZIPOutputStream out = new GZIPOutputStream( bOut );

               StreamHelper.copyToStream( bIn, out );

               // finish writes the gzip trailer before close, so bOut holds a complete stream;
               // with the 18 bytes of gzip header and trailer, a payload of a few bytes ends up
               // larger than it started.
               out.finish();
               out.close();
            }
            else
            {
               if( mode.equals( "ZIP" ) == true )
               {
                  ZipOutputStream out = new ZipOutputStream( bOut );

                  // The archive holds a single entry named data.txt; extractMessagePart reads back
                  // only the first entry, so the two directions stay in step.
                  out.putNextEntry( new ZipEntry( "data.txt" ) );

                  StreamHelper.copyToStream( bIn, out );

                  // Closing the zip stream closes the open entry and writes the archive's central
                  // directory, which must happen before bOut is read.
                  out.close();
               }
            }

            // Compressed bytes go back as base64, four characters for every three bytes; for
            // example, 300 compressed bytes become 400 characters.
            String b64Content = Base64.encodeBytes( bOut.toByteArray() );

            // All children, nested elements included, are removed so that the element ends with
            // exactly one text node holding the new value.
            while( node.getFirstChild() != null )
            {
               node.removeChild( node.getFirstChild() );
            }
            node.appendChild( document.createTextNode( b64Content ) );
         }

         Map<String, String> props = new HashMap<String, String>();
         // The builder is requested for the input's message type, so the result keeps that type;
         // the props map is passed empty.
         messageBuilder = msgStore.getMessageBuilder( input.getMessageType(), props, MessageDOMBuilder.class, false );
         messageBuilder.buildMessageContentFromDOMSource( document );

         return messageBuilder.getMessage();

      }
      catch( Exception e )
      {
         // Any exception inside the try, whether from XPath, decoding, the streams or the builder,
         // surfaces as this one TechnicalException with the original as its cause.
         throw new TechnicalException( LocalizedStringRepository.get( "exception.failed_to_compress_base64_data." ), e, true );
      }
      finally
      {
         // The builder is closed both after getMessage has produced the result and when an earlier
         // step has failed.
         ResourceHelper.close( messageBuilder );
      }
   }

   /**
    * This is the reverse of compressMessagePart for the same mode strings; the decompressed bytes
    * are re-encoded as base64, so the element keeps base64 text rather than the plain payload.
    */
   public static Message extractMessagePart( Message input, List<NamespaceDeclaration> namespaces, String selector,
                                             String mode ) throws EpiBaseException
   {
      DOMRepresentation domContent = input.getContent( DOMRepresentation.class );

      MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance( "MessageStore", MessageStore.class );

      MessageDOMBuilder messageBuilder = null;

      Document document = null;

      document = domContent.getDocumentClone();

      // extract message
      try
      {
         BaseXPath xpath = XPathHelper.initializeXPath( selector, namespaces );

         // Knoten über xpath auswählen
         List<Node> nodeList = (List<Node>) xpath.selectNodes( document.getDocumentElement() );

         for( Node node : nodeList )
         {
            if( !( node instanceof Element ) )
            {
               continue;
            }

            String content = XMLHelper.getTextContent( (Element) node );

            ByteArrayInputStream bIn = new ByteArrayInputStream( Base64.decode( content, false ) );

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            if( mode.equals( "GZIP" ) == true )
            {
               // GZIPInputStream reads the gzip header in its constructor, so a payload that is
               // not gzip data fails here rather than during the copy.
               GZIPInputStream in = new GZIPInputStream( bIn );

               StreamHelper.copyToStream( in, bOut );
            }
            else if( mode.equals( "ZIP" ) == true )
            {
               ZipInputStream in = new ZipInputStream( bIn );

               // getNextEntry positions the stream at the first entry; only that entry is copied,
               // and any further entries are ignored.
               in.getNextEntry();

               StreamHelper.copyToStream( in, bOut );
            }

            // Closing a ByteArrayOutputStream has no effect, and its bytes stay readable through
            // toByteArray.
            bOut.close();

            String b64Content = Base64.encodeBytes( bOut.toByteArray() );

            while( node.getFirstChild() != null )
            {
               node.removeChild( node.getFirstChild() );
            }
            node.appendChild( document.createTextNode( b64Content ) );
         }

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
    * This returns null when the selector matches nothing. Otherwise only the first match is used,
    * and it must be an element, or the cast fails and is reported as a TechnicalException.
    */
   public static Message getMessageFromPayload( Message input, List<NamespaceDeclaration> namespaces, String selector )
      throws EpiBaseException
   {
      DOMRepresentation domContent = input.getContent( DOMRepresentation.class );

      MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance( "MessageStore", MessageStore.class );

      BinaryMessageBuilder messageBuilder = null;

      Document document = null;

      document = domContent.getDocumentClone();

      try
      {
         BaseXPath xpath = XPathHelper.initializeXPath( selector, namespaces );

         // Knoten über xpath auswählen
         List<Node> nodeList = (List<Node>) xpath.selectNodes( document.getDocumentElement() );

         if( nodeList.size() == 0 )
         {
            return null;
         }

         // The decoded bytes become the body of a binary message with content type
         // application/binary; no decompression is applied.
         byte[] value = Base64.decode( XMLHelper.getTextContent( (Element) nodeList.get( 0 ) ) );

         Map<String, String> props = new HashMap<String, String>();
         messageBuilder = msgStore.getMessageBuilder( input.getMessageType(), props, BinaryMessageBuilder.class, false );
         messageBuilder.loadBinaryMessage( "application/binary", new ByteArrayInputStream( value ) );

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

}
