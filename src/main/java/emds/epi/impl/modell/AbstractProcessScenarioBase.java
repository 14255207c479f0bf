package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ElementInfo;
import emds.epi.decl.modell.Group;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.util.LocalizedStringRepository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation of the ProcessScenario interface.
 * It manages name, description, base groups and the alias map of the elements.
 * 
 */
public abstract class AbstractProcessScenarioBase implements ProcessScenario {

  private String name;

  private String description;

  private int scenarioType;

  private boolean uiEnabled = true;
  /**
   * Nicht persistente Erweiterungspunkte.
   */
  protected Map<String, Object> transientObjects = new HashMap<String, Object>();

  /**
   * Keeps one group per member type; adding a second group with the same member type replaces the
   * first.
   */
  protected void addBaseGroup(Group group) {
    String memberType = group.getMemberType();
    baseGroups.put(memberType, group);
  }

  /**
   * Queries the reference for the base group for a given type of element. Returns it, or
   * null, if the type of element is not know.
   */
  public <MemberType extends ScenarioElement> ScenarioElementInfo<Group<MemberType>> getBaseGroup(String typename, Class<MemberType> cls) {
    // The lookup uses typename alone, and the cast to Group<MemberType> is not checked at runtime.
    Group<MemberType> group = baseGroups.get(typename);
    if (group == null) {
      return null;
    }
    ScenarioElementInfo<Group<MemberType>> elementInfo = this.getElementInfo(group
        .getReference());
    return elementInfo;
  }

  public void setScenarioType(int scenarioType) throws EpiBaseException {
    this.scenarioType = scenarioType;
  }

  public int getScenarioType() {
    return scenarioType;
  }

  @Override
  public abstract Iterator<ScenarioElement> iterator();

  @Override
  public abstract <T extends ScenarioElement> void update(ElementInfo<T> newElementData);

  /**
   * Die Basisgruppen; dient zur primären Durchsuchung des Modells auf einen bestimmten
   * Elementtyp hin.
   */
  protected HashMap<String, Group> baseGroups = new HashMap<String, Group>();

  /**
   * Name, uiEnabled, transient objects and base groups are not copied. The source map is built
   * first, so an empty, cleared source map still yields all aliases. Existing entries here are
   * kept, and equal entries are added only once.
   */
  protected final void copyBaseDataFrom(AbstractProcessScenarioBase other) throws EpiBaseException {
    scenarioType = other.scenarioType;
    description = other.description;
    other.checkAliasMap();
    for (AliasEntry entry : other.aliasMap) {
      aliasMap.add(new AliasEntry(entry));
    }

  }

  private static class AliasEntry {
    private String alias;

    private Reference<?> reference;

    /**
     * The new entry holds the same Reference object, so a changeScenarioIdentifier call through
     * either entry is seen by both.
     */
    public AliasEntry(AliasEntry other) {
      alias = other.alias;
      reference = other.reference;
    }

    public final void changeScenarioIdentifier(String scenarioIdentifier) {
      reference.changeScenarioIdentifier(scenarioIdentifier);
    }

    public AliasEntry(ScenarioElement element) {
      alias = element.getAlternateID();
      reference = element.getReference();
    }

    /**
     * Der Hashwert hängt nur vom Alias ab.
     */
    @Override
    public int hashCode() {
      // Alias must not be null; entries are only made for elements with a non-null alternate ID.
      // Equal alias with different type names gives the same hash but unequal entries, so both
      // stay in the set.
      return this.alias.hashCode();
    }

    /**
     * Zwei AliasEntry sind gleich, wenn die Alias und der Klassenname der Elemente
     * identisch sind; ob Typ wirklich Subtyp ist, wird nicht betrachtet.
     */
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof AliasEntry)) {
        return false;
      }
      AliasEntry entry = (AliasEntry) obj;
      return entry.alias.equals(alias)
          && entry.reference.getTypeName().equals(reference.getTypeName());
    }

    @Override
    public String toString() {
      return alias + "(" + reference + ")";
    }
  }

  private Set<AliasEntry> aliasMap = new HashSet<AliasEntry>();

  /**
   * Baut die Aliasliste aus allen Elementen auf, falls sie leer ist.
   */
  public void checkAliasMap() {
    // An empty map is the sign to rebuild. A scenario with no aliases therefore reloads every
    // element on each call.
    if (aliasMap.size() != 0)
      return;
    for (Reference<ScenarioElement> ref : this.getElements(ScenarioElement.class)) {
      ScenarioElement element = load(ref);
      if (element == null || element.getAlternateID() == null)
        continue;
      aliasMap.add(new AliasEntry(element));
    }
  }

  /**
   * Nachdem ein Element in das Modell mit einem Alias eingetragen wurde, muss er in die
   * Alias-Map aufgenommen werden;
   * 
   * @param e
   */
  protected void onCreateElement(ScenarioElement e) {
    if (e.getAlternateID() == null) {
      return;
    }
    AliasEntry entry = new AliasEntry(e);
    checkAliasMap();
    // A duplicate means same alias and same type name; the same alias on another type is allowed.
    if (aliasMap.contains(entry))
      throw new RuntimeException(LocalizedStringRepository.get(
          "exception.element_with_alias_{0}_already_exists", new Object[] {e
              .getAlternateID()}));
    // The entry is not added directly. Clearing forces the next lookup to rebuild from all
    // elements, which must by then include e.
    aliasMap.clear(); // Map neu bilden lassen
  }

  protected void onRemoveElement(ScenarioElement e) {
    if (e.getAlternateID() == null)
      return;
    AliasEntry entry = new AliasEntry(e);
    // Only this entry is removed. The map is not cleared, and an empty map stays empty.
    aliasMap.remove(entry);
  }

  public <T extends ScenarioElement> boolean hasAlias(NamedReference<T> entry, Class<T> type)
      throws EpiBaseException {
    if (entry == null)
      return false;
    checkAliasMap();
    Iterator<AliasEntry> it = aliasMap.iterator();
    while (it.hasNext()) {
      AliasEntry other = it.next();
      // Matches the element type with isAssignableFrom, so subtypes match too. If several entries
      // fit, the HashSet order decides which is found.
      if (other.alias.equals(entry.getAlias())) {
        ScenarioElement element = load(other.reference);
        if (type.isAssignableFrom(element.getClass()))
          return true;
      }
    }
    return false;
  }

  public <T extends ScenarioElement> Reference<T> resolveAlias(NamedReference<T> entry,
      Class<T> type) throws EpiBaseException {
    // A null entry gives null, but an alias with no fitting element throws ConfigurationException.
    if (entry == null)
      return null;
    checkAliasMap();
    Iterator<AliasEntry> it = aliasMap.iterator();
    while (it.hasNext()) {
      AliasEntry other = it.next();
      if (other.alias.equals(entry.getAlias())) {
        ScenarioElement element = load(other.reference);
        if (type.isAssignableFrom(element.getClass()))
          return (Reference<T>) other.reference;
      }

    }
    throw new ConfigurationException(LocalizedStringRepository.get(
        "exception.element_with_alias_{0}_doesn't_exist",
        new Object[] { entry.getAlias() }));
  }

  public <T extends ScenarioElement> T load(NamedReference<T> entry, Class<T> type) throws EpiBaseException {
    return load(resolveAlias(entry, type));
  }

  /**
   * Only aliases in the current map are updated here. Then the elements and the base group
   * references are updated, in that order.
   */
  protected void changeElementIdentifiers() throws EpiBaseException {
    String uniqueId = getUnqiueID();
    for (AliasEntry entry : aliasMap) {
      entry.changeScenarioIdentifier(uniqueId);
    }
    for (ScenarioElement scenarioElement : this) {
      scenarioElement.changeScenarioIdentifier(this, uniqueId);
    }
    for (Group group : baseGroups.values()) {
      group.changeReferences(uniqueId);
    }
  }

  /**
   * Creates a new scenario, initializes it with the given name and an empty
   * description.
   * 
   * @param name the name of the scenario
   */
  public AbstractProcessScenarioBase(String name) {
    this.name = name;
    // Description starts as an empty string, not null.
    this.description = "";
  }

  public String getDescription() {
    return description;
  }

  public String getName() {
    return name;
  }

  public void setDescription(String description) throws EpiBaseException {
    this.description = description;
  }

  public void setName(String name) throws EpiBaseException {
    this.name = name;
  }

  public boolean isUiEnabled() {
    return uiEnabled;
  }

  public void setUiEnabled(boolean uiEnabled) {
    this.uiEnabled = uiEnabled;
  }

  public void attachTransientObject(String name, Object value) {
    transientObjects.put(name, value);
  }

  public Object getTransientObject(String name) {
    return transientObjects.get(name);
  }

}
