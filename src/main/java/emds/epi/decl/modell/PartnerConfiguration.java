package emds.epi.decl.modell;

import emds.epi.decl.partner.BusinessAbonement;
import emds.epi.decl.partner.BusinessObject;
import emds.epi.decl.partner.NameMappingGroup;
import emds.epi.decl.partner.PartnerAbonement;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines for an process scenario protocol adapters which opens and closes
 * communication channels to a dedicated partner, supporting different
 * abonements.
 * 
 * 
 * @see BusinessAbonement
 * 
 */
@SuppressWarnings("serial")
public class PartnerConfiguration extends ScenarioElementImpl
{

   /**
    * The type name of this element.
    */
   public static final String TYPE_NAME = "PartnerConfiguration";

   /**
    * name of partner, local name of all matching client certificates. 
    */
   private String partnerName;

   /**
    * functional role of the partner like dispatcher or receiver.
    */
   private int partnerType;

   /**
    * List of partner abonements. Used by secure session negotiators.
    */
   private List<PartnerAbonement> abonments;

   /**
    * Blacklist for business objects. Transformation object can't be received.
    */
   private List<BusinessObject> blacklist;

   /**
    * mapping for partner defined named mappings.
    */
   private List<NameMappingGroup> namedMappings;

   /**
    * Synchronizing Mode
    */
   private boolean ignoreMissingBo;

   /**
    * the artifact name of the partner
    */
   private String partnerArtName;

   /**
    * the scenario id of this partner
    */
   private String partnerScenarioID;

   /**
    * Defines the process mode when process is defined as acknowledge sending
    * instance.
    */
   static final int MODE_ALL = 0;

   /**
    * Defines the process mode when process is defined as dispatcher sending
    * instance.
    */
   static final int MODE_DISPATCHER = 1;

   /**
    * Defines the process mode when process is defined as communicator sending
    * instance.
    */
   static final int MODE_COMMUNICATOR = 2;

   /**
    * Returns the short class name of the element.
    * 
    * @return the short class name of the element.
    */
   @Override
   public String getType()
   {
      // This type name becomes the refType of every Reference built from this element. Changing it
      // changes the qualified names and the equality of all references to partner configurations.
      return TYPE_NAME;
   }

   /**
    * Constructor of the scenario element, should only called from
    * {@link ProcessScenarioWriter} during initialization of all elements.
    * 
    * @param processSenarioID
    *           the unique identifier of the process Senraio.
    * @param ID
    *           the unique identifier of the element.
    */
   public PartnerConfiguration(String processSenarioID, long ID)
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
   public Reference<PartnerConfiguration> getReference()
   {
      // Each call builds a new Reference. Separate instances still compare equal, because equals
      // looks only at id, type and scenario.
      return new Reference<PartnerConfiguration>(this);
   }

   /**
    * Name of partner, i.e. the name of the communication module in the message
    * header.
    * <p>
    * 
    * 
    * @return getter only same as message header.
    */
   public String getPartnerName()
   {
      return partnerName;
   }

   /**
    * Sets partner name, same as 'from' field in PMI.
    * 
    * @param partnerName
    *           new value of partnerName to set.
    */
   public void setPartnerName(String partnerName)
   {
      this.partnerName = partnerName;
   }

   /**
    * Returns the list of abonements to use with this partner.
    * 
    * @return {@link List} of {@link PartnerAbonement}.
    */
   public List<PartnerAbonement> getAbonments()
   {
      // This returns the stored list itself, not a copy. Changes made through it bypass the
      // copying done in setAbonments.
      return abonments;
   }

   /**
    * Sets a copy of the list of abonements to use with this partner. The
    * mappings, namespace contexts and whitelists of the abonements are copied too.
    * 
    * @param abonments
    *           {@link List} of {@link PartnerAbonement} or null.
    */
   public void setAbonments(List<PartnerAbonement> abonments)
   {
      // Only the outer list is copied; the abonement objects stay shared with the caller. Their
      // mapping, namespace context and whitelist lists are replaced by copies, and the caller's
      // objects see those copies too. Null stores null.
      if (abonments != null)
      {
         this.abonments = new ArrayList<>(abonments);
         // This loop walks the argument, which holds the same objects as the copy. An abonement
         // listed twice has its lists copied twice.
         for (PartnerAbonement abo : abonments)
         {
            // clone mapping
            if (abo.getMapping() != null)
            {
               abo.setMapping(new ArrayList<>(abo.getMapping()));
            }
            if (abo.getNamespaceContext() != null)
            {
               abo.setNamespaceContext(new ArrayList<>(abo.getNamespaceContext()));
            }
            // clone whitelists
            if (abo instanceof BusinessAbonement)
            {
               BusinessAbonement businesAbo = (BusinessAbonement) abo;
               if (businesAbo.getWhitelist() != null)
               {
                  businesAbo.setWhitelist(new ArrayList<>(businesAbo.getWhitelist()));
               }
            }
         }
      }
      else
      {
         this.abonments = abonments;
      }
   }

   /**
    * The functional role of this partner, the scenario should fall in after
    * import.
    * 
    * @return the functional role of this partner.
    */
   public int getPartnerType()
   {
      return partnerType;
   }

   /**
    * Define the behavior of partner.
    * 
    * @param partnerType
    *           new value of partnerType to set.
    */
   public void setPartnerType(int partnerType)
   {
      this.partnerType = partnerType;
   }

   /**
    * Returns the list of business objects that should not be received by the
    * partner.
    * 
    * @return the list of 'blacklisted' business objects.
    */
   public List<BusinessObject> getBlacklist()
   {
      return blacklist;
   }

   /**
    * Sets the list of business objects that must not be received by the
    * partner.
    * 
    * @param blacklist
    *           the list of business objects.
    */
   public void setBlacklist(List<BusinessObject> blacklist)
   {
      // Only the list is copied; the BusinessObject entries stay shared with the caller. Null
      // stores null.
      if (blacklist != null)
      {
         this.blacklist = new ArrayList<>(blacklist);
      }
      else
      {
         this.blacklist = blacklist;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
   {
      // This adds one technical element per abonement, in list order. A null or empty abonement
      // list adds nothing.
      if (abonments != null)
      {
         for (PartnerAbonement abonment : abonments)
         {
            referenceList.add(abonment.getTechnicalElement());
         }
      }
   }

   /**
    * Must synchronizing Misfits.
    * 
    * @return the ignoreMissingBo
    */
   public boolean isIgnoreMissingBo()
   {
      return ignoreMissingBo;
   }

   /**
    * Sets the objects which where missing are ignored.
    * 
    * @param ignoreMissingBo
    *           boolean value
    */
   public void setIgnoreMissingBo(boolean ignoreMissingBo)
   {
      this.ignoreMissingBo = ignoreMissingBo;
   }

   /**
    * @return the namedMappings
    */
   public List<NameMappingGroup> getNamedMappings()
   {
      return namedMappings;
   }

   /**
    * @param namedMappings
    *           the namedMappings to set.
    */
   public void setNamedMappings(List<NameMappingGroup> namedMappings)
   {
      // This follows the same copy rule as setAbonments. The outer list is new, and each group
      // keeps its identity but gets a copied mapping list.
      if (namedMappings != null)
      {
         this.namedMappings = new ArrayList<>(namedMappings);
         for (NameMappingGroup abo : namedMappings)
         {
            // clone mapping
            if (abo.getMapping() != null)
            {
               abo.setMapping(new ArrayList<>(abo.getMapping()));
            }
         }
      }
      else
      {
         this.namedMappings = namedMappings;
      }
   }

   /**
    * @return the artifact name of the partner
    */
   public String getPartnerArtName()
   {
      return partnerArtName;
   }

   /**
    * @param partnerArtName
    *           the artifact name of the partner
    */
   public void setPartnerArtName(String partnerArtName)
   {
      this.partnerArtName = partnerArtName;
   }

   /**
    * @return the Id of this partner
    */
   public String getPartnerScenarioID()
   {
      return partnerScenarioID;
   }

   /**
    * @param partnerScenarioID
    *           the scenario id to set.
    */
   public void setPartnerScenarioID(String partnerScenarioID)
   {
      this.partnerScenarioID = partnerScenarioID;
   }

}
