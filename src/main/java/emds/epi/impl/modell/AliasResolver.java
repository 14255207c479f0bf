package emds.epi.impl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

import java.util.List;
import java.util.Set;

public class AliasResolver {
  /*
   * Alle Referenzen einer Liste auflösen; und dabei auf Fehler nicht reagieren, das diese
   * entstehen könnte, wenn eine Referenz auf einen Alias verweist, der zu einem anderen
   * Typ als dem gefordeten passt.
   */
  public static <T extends ScenarioElement> void resolveAliases(ProcessScenarioReader scenario,
      Class<T> target,
      Set<NamedReference<T>> references,
      List<Reference<?>> referenceList)
  {
    // A null set adds nothing. Each failed lookup is dropped without notice, and the remaining
    // references are still added, so the list may be shorter than the set.
    if (references == null)
      return;
    for (NamedReference<T> ref : references) {
      try {
        referenceList.add(scenario.resolveAlias(ref, target));
      } catch (EpiBaseException e) {
      }
    }
  }

  /*
   * Eine einzelne Referenz auflösen und der Liste hinzufügen
   */
  public static <T extends ScenarioElement> void resolveAlias(ProcessScenarioReader scenario,
      Class<T> target,
      NamedReference<T> reference,
      List<Reference<?>> referenceList) {
    // The error is only printed and not rethrown; the list is then left unchanged.
    try {
      referenceList.add(scenario.resolveAlias(reference, target));
    } catch (EpiBaseException e) {
      e.printStackTrace();
    }
  }
}
