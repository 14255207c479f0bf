/*
 * Pairs a reference to a scenario element with an optional version tag, with equality and hashing
 * based on both values.
 */
package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * @param <T> the type of the referenced element
 *
 */
public class VersionedReference<T extends ScenarioElement> {

  public static String REF_TYPE_UNDEFINED = "UNDEFINED";
  
  private Reference<T> reference;
  private String versionTag;

  public VersionedReference(Reference<T> reference, String versionTag) {
    this.reference = reference;
    this.versionTag = versionTag;
  }

  public Reference<T> getReference() {
    return reference;
  }

  public String getVersionTag() {
    return versionTag;
  }
  
  @Override
  public String toString() {
    QName qualifiedName = reference.getQualifiedName();
    // E.g. a reference named {urn:x}Orders with tag 2 prints {urn:x}Orders,V2; a null tag prints
    // as Vnull.
    return qualifiedName.toString() +",V"+ versionTag;
  }
  
  @Override
  public int hashCode() {
    // Depends only on reference and tag, the same values equals compares, so equal instances give
    // equal hashes.
    return reference.hashCode() << 10 + (versionTag == null ? 0 : versionTag.hashCode());
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (!(obj instanceof VersionedReference)) return false;
    final VersionedReference<T> other = (VersionedReference<T>) obj;
    // A null tag matches only another null tag; a tagged and an untagged reference are never equal
    // even when the references match.
    if (versionTag == null && other.versionTag == null) return reference.equals(other.reference);
    if (versionTag != null && other.versionTag != null) return reference.equals(other.reference) && versionTag.equals(other.versionTag);
    return false;
    
  }

}
