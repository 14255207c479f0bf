package emds.epi.decl.modell;

import java.io.Serializable;

/**
 * Reference to a ScenarioElement by scenario identifier and alias.
 * The combination of {@code scenarioID} and {@code alias} identifies
 * the referenced element.
 */
public class NamedReference<T extends ScenarioElement> 
     implements Cloneable, Serializable {
		
        private static final long serialVersionUID = 1L;

        /** scenario the referenced element belongs to */
	    private String scenarioID;
	    private String alias;
	    
	    /**
	     * Constructor.
	     * @param scenarioID
	     * @param alias
	     */
		public NamedReference(String scenarioID, String alias) {
			this.scenarioID = scenarioID;
			this.alias = alias;
		}
		
		public String getScenarioID() {
			return this.scenarioID;
		}
		
		/**
		 * Change scenario identifier of {@code this} reference.
		 * 
		 * @param newScenarioId
		 */
		public void changeScenarioIdentifier( String newScenarioId) {
			this.scenarioID = newScenarioId;
		}

		public String getAlias() {
			return this.alias;
		}
		
		/**
		 * Return a unique name for this NamedReference by
		 * combining scenarioID and alias.
		 */
		public String getUniqueName() {
			// The form is "scenarioID:alias", e.g. ("s1", "a") gives "s1:a"; the converters write
			// and read references in this form.
			return this.scenarioID + ':' + this.alias;
		}
		
        /**
         * Return a hashCode combining the hashcodes of
         * scenarioID and alias.
         */
        public int hashCode() {
            return this.scenarioID.hashCode() << 10 + this.alias.hashCode();
        }
        
        /**
         * Named references are equal if scenarioID and alias names
         * are equal.
         * {@inheritDoc}
         */
        public boolean equals( Object obj) {
            if( obj == null) return false;
            if( !(obj instanceof NamedReference)) return false;
            NamedReference other = (NamedReference) obj;
            // Compares any NamedReference regardless of its type argument; the fields of obj must
            // be non-null.
            return other.alias.equals( this.alias) && other.scenarioID.equals( this.scenarioID);
        }
        
        /**
         * @return the NamedReference's alias with a type prefix.
         */
        public String toString() {
        	// Shows only the alias, so references from different scenarios can print alike.
        	return "NamedReference: " + this.alias;
        }
	}
