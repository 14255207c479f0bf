package emds.epi.decl.modell;

import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.impl.modell.AliasResolver;
import emds.util.communication.HttpConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Element which declares a REST service client adapter with defined URl and
 * supported interfaces. The configuration only defines the interfaces and method
 * supported by the client. There is no verification if service covers all
 * methods and interface signatures.
 * 
 * 
 */
public class RestClientConfig extends RestServiceDeclaration implements InterfaceInquiry
{

   /**
    * The type name of this element.
    */
   public static final String TYPE_NAME = "RestServiceClient";

   /**
    * The role marker selecting the URL for configuring the endpoint of the REST
    * client. It has non restrictions.
    */
   public static final String ROLE_ENDPOINT_SERVICE_REST = "RESTServiceEndpoint";

   /**
    * Selects a valid {@link URLData} element which is the endpoint of this
    * client.
    */
   private Reference<URLData> urlEntryRef;

   /**
    * The HTTP configuration definitions.
    */
   private HttpConfig httpConfig;

   /**
    * List of {@link ServiceInterface}s, which defines the supported interfaces
    * and methods of the client.
    */
   private List<Reference<ServiceInterface>> methodInterfaces = new ArrayList<>();

   /**
    * Constructor of the scenario element, should only called from
    * {@link ProcessScenarioWriter} during initialization of all elements.
    * 
    * @param processSenarioID
    *           the unique identifier of the process Senraio.
    * @param ID
    *           the unique identifier of the element.
    */
   public RestClientConfig(String processSenarioID, long ID)
   {
      super(processSenarioID, ID);
   }

   /**
    * Creates a reference of the current element.
    * 
    * @return the new reference. Should be einen one time and than cashed for
    *         next usage.
    */
   @Override
   public Reference<RestClientConfig> getReference()
   {
      return new Reference<RestClientConfig>(this);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
   {
      // The superclass references come first, followed by the URL, the credentials and the
      // interfaces.
      super.getReferenceElements(scenario, referenceList);
      if (urlEntryRef != null)
      {
         referenceList.add(urlEntryRef);
      }
      if (httpConfig != null)
      {
         // Credentials are held as named references. Each non-null one is handed to AliasResolver
         // with the list rather than added directly.
         NamedReference<Credential> user = httpConfig.getUserCredentials();
         NamedReference<Credential> server = httpConfig.getTrustedServer();
         NamedReference<Credential> signer = httpConfig.getTrustedSigner();
         if (user != null)
         {
            AliasResolver.resolveAlias(scenario, Credential.class, user, referenceList);
         }
         if (server != null)
         {
            AliasResolver.resolveAlias(scenario, Credential.class, server, referenceList);
         }
         if (signer != null)
         {
            AliasResolver.resolveAlias(scenario, Credential.class, signer, referenceList);
         }
      }
      // This throws if setSupportedInterfaces was given null.
      referenceList.addAll(methodInterfaces);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList)
   {
      // This lists the same three credential names as getReferenceElements, but unresolved.
      if (httpConfig != null)
      {
         NamedReference<Credential> user = httpConfig.getUserCredentials();
         NamedReference<Credential> server = httpConfig.getTrustedServer();
         NamedReference<Credential> signer = httpConfig.getTrustedSigner();
         if (user != null)
         {
            referenceList.add(user);
         }
         if (server != null)
         {
            referenceList.add(server);
         }
         if (signer != null)
         {
            referenceList.add(signer);
         }
      }
   }

   /**
    * Returns the short class name of the element.
    * 
    * @return the short class name of the element.
    */
   @Override
   public String getType()
   {
      return TYPE_NAME;
   }

   /**
    * @return the list of all interfaces used in <code>this</code>.
    */
   @Override
   public List<Reference<?>> getOwnedElements(ProcessScenarioReader scenario)
   {
      // This returns a copy, so callers can change it without touching the element.
      // getSupportedInterfaces returns the live list.
      return new ArrayList<Reference<?>>(methodInterfaces);
   }

   /**
    * Returns the current reference of the Client.
    * 
    * @return the current URL data reference of the client or null.
    */
   public Reference<URLData> getURLDataRef()
   {
      return urlEntryRef;
   }

   /**
    * Sets the URL data reference to the new value.
    * 
    * @param url
    *           the reference to the selected URL data.
    */
   public void setURLDataRef(Reference<URLData> url)
   {
      this.urlEntryRef = url;
   }

   /**
    * Returns all supported inferface of this web service, all interfaces must
    * be of the defined interface type for the provided artifactid.
    * 
    * @return all supported interface of the client
    */
   @Override
   public List<Reference<ServiceInterface>> getSupportedInterfaces(ProcessScenarioReader reader)
   {
      // This returns the live list, so changes made through it alter this element.
      return methodInterfaces;
   }

   /**
    * Replaces the supported interface wit the new one.
    * 
    * @param methodInterfaces
    *           all supported interface for this rest service.
    */
   public void setSupportedInterfaces(List<Reference<ServiceInterface>> methodInterfaces)
   {
      // The list is stored as given, not copied. Null replaces the initial empty list.
      this.methodInterfaces = methodInterfaces;
   }

   /**
    * The default operation mode for all requests send to the client service.
    * 
    * @return always null, the client has no default operation.
    */
   @Override
   public Reference<ServiceInterface> getDefaultOperation()
   {
      return null;
   }

   /**
    * @return the httpConfig
    */
   public HttpConfig getHttpConfig()
   {
      return httpConfig;
   }

   /**
    * @param httpConfig
    *           the httpConfig to set
    */
   public void setHttpConfig(HttpConfig httpConfig)
   {
      this.httpConfig = httpConfig;
   }

}
