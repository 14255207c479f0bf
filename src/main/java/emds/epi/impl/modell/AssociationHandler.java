/*
 * Keeps a set of pairs linking each referred element to the element that refers to it. The pairs
 * are built by loading scenario elements and asking each for the references it holds. They can
 * then be queried in either direction, or saved as semicolon-separated text and read back.
 * updateAssociation replaces one element's outgoing pairs. buildAssociationSet discards everything
 * and rebuilds from the given references.
 */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class AssociationHandler {

  private static Logger logger = Logger.getLogger("emds.runtime");

  /**
   * Holds each pair at most once, because ElementAssociation defines equality by both references;
   * readAssociationSet replaces this whole set.
   */
  private Set<ElementAssociation> referrerSet = new HashSet<ElementAssociation>();

  class ElementAssociation {
    Reference<?> referredElement;

    Reference<?> referrer;

    public ElementAssociation(Reference<?> referredElement, Reference<?> referrer) {
      this.referredElement = referredElement;
      this.referrer = referrer;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof ElementAssociation))
        return false;
      ElementAssociation other = (ElementAssociation) obj;
      return referredElement.equals(other.referredElement)
          && referrer.equals(other.referrer);
    }

    @Override
    public int hashCode() {
      // Precedence makes each term (hash % MAX_VALUE) / 2, so each half lies strictly between
      // -MAX_VALUE/2 and MAX_VALUE/2 and the sum cannot overflow; e.g. hashes 10 and
      // Integer.MAX_VALUE give 5 + 0 = 5.
      return referredElement.hashCode() % (Integer.MAX_VALUE) / 2
          + referrer.hashCode() % (Integer.MAX_VALUE) / 2;
    }

  }

  public final void buildAssociationSet(ProcessScenarioReader scenario,
      Set<Reference<? extends ScenarioElement>> elements) throws EpiBaseException {
    // Cleared first so the result reflects only the given elements; if one fails to load, the
    // exception leaves the set partly rebuilt.
    referrerSet.clear();
    logger.fine("Creating associations from scratch.");
    for (Reference<?> ref : elements) {
      logger.fine("..." + ref.toString());
      ScenarioElement scenarioElement = scenario.load(ref);
      if (scenarioElement == null) {
        throw new TechnicalException("failed to load scenario element " + ref, false);
      }
      updateAssociation(scenario, scenarioElement);
    }
  }

  public boolean isEmpty() {
    return referrerSet.size() == 0;
  }

  public void removeAssociations(Reference<?> referrer) {
    Iterator<ElementAssociation> assocIt = referrerSet.iterator();

    // Scans every pair and removes through the iterator, which avoids a
    // ConcurrentModificationException while the set is being changed.
    while (assocIt.hasNext()) {
      ElementAssociation association = assocIt.next();
      if (association.referrer.equals(referrer)) {
        assocIt.remove();
      }
    }
  }

  public void removeAssociationsTo(Reference<?> referred) {
    Iterator<ElementAssociation> assocIt = referrerSet.iterator();

    while (assocIt.hasNext()) {
      ElementAssociation association = assocIt.next();
      if (association.referredElement.equals(referred)) {
        assocIt.remove();
      }
    }
  }

  protected void updateAssociation(ProcessScenarioReader scenario, ScenarioElement element) {
    Reference<?> referrer = element.getReference();
    List<Reference<?>> referredElements = new ArrayList<Reference<?>>();
    // Old outgoing pairs of this element are dropped first, so references the element no longer
    // holds do not remain; null references reported by the element are skipped below.
    removeAssociations(referrer);
    element.getReferenceElements(scenario, referredElements);

    for (Reference<?> ref : referredElements) {
      if (ref != null) {
        referrerSet.add(new ElementAssociation(ref, referrer));
      }
    }
  }

  public void writeAssociationSet(OutputStream out) throws FileNotFoundException {
    // Writes a header line and then one "referred;referrer" line per pair, using qualified names
    // in set iteration order, so line order is not stable.
    PrintStream pOut = new PrintStream(out);
    pOut.print("Referred element");
    pOut.print(";");
    pOut.print("Referer");
    pOut.println();
    for (ElementAssociation association : referrerSet) {
      pOut.print(association.referredElement.getQualifiedName().toString());
      pOut.print(";");
      pOut.print(association.referrer.getQualifiedName().toString());
      pOut.println();
    }
  }

  @SuppressWarnings("unchecked")
  public void readAssociationSet(InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    Set<ElementAssociation> readSet = new HashSet<ElementAssociation>();
    // first line is the header
    String line = reader.readLine();
    // The first line read above is the header and is discarded.
    line = reader.readLine();
    while (line != null) {
      // Splits at the first semicolon, so the referrer part may itself contain semicolons; a line
      // without one makes substring(0, -1) throw. QName.valueOf accepts the "{namespace}local"
      // form that QName.toString writes.
      int sepChar = line.indexOf(";");
      String refElement = line.substring(0, sepChar);
      String referrer = line.substring(sepChar + 1);
      readSet.add(new ElementAssociation(ReferenceFactory.createReferenceFromQName(QName
          .valueOf(refElement), ScenarioElement.class), ReferenceFactory
          .createReferenceFromQName(QName.valueOf(referrer), ScenarioElement.class)));
      line = reader.readLine();
    }
    reader.close();
    // The set is swapped only after the whole stream parses, so an exception while reading keeps
    // the previous associations.
    referrerSet = readSet;
  }

  /**
   * Returns the elements that refer to the given one, with one entry per matching pair.
   */
  public List<Reference<?>> getReferrers(Reference<?> referencedElement) {
    List<Reference<?>> result = new ArrayList<Reference<?>>();
    for (ElementAssociation association : referrerSet) {
      if (association.referredElement.equals(referencedElement)) {
        result.add(association.referrer);
      }
    }
    return result;
  }

  /**
   * Returns the elements the given one refers to, the reverse direction of getReferrers.
   */
  public List<Reference<?>> getReferences(Reference<?> referencedElement) {
    List<Reference<?>> result = new ArrayList<Reference<?>>();
    for (ElementAssociation association : referrerSet) {
      if (association.referrer.equals(referencedElement)) {
        result.add(association.referredElement);
      }
    }
    return result;
  }
}
