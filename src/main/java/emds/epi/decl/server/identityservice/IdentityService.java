package emds.epi.decl.server.identityservice;

import emds.epi.decl.server.baseservices.Service;

import java.util.Collection;

/**
 * Bietet Strategien zur Erzeugung eindeutiger IDs
 */
public interface IdentityService extends Service {

  public final static String NAME = "IdentityService";

  /**
   * Fixed strategy kind names. Whether a strategy yields IDs unique across all cluster nodes is
   * reported by its isGlobalUnique(), not by its name.
   */
  public final static String STRATEGY_SEQUENCE = "SEQUENCE";
  public final static String STRATEGY_HILO = "HILO";
  public final static String STRATEGY_EXT_SEQUENCE = "EXT_SEQUENCE";
  public final static String STRATEGY_LOC_IDENT = "LOCALIDENT";

  /**
   * Liefert die Strategy für einen Namen
   *
   * @param name      einer konfigurierten Strategy
   * @return die Strategy
   */
  IdentifierStrategy getStrategy (String name);

  /**
   * Liefert Strategy für einen Namen (als Interface).
   *
   * @param name
   * @param strategyClass
   * @return die Strategy als strategyClass
   */
  <T extends IdentifierStrategy> T getStrategy (String name, Class<T> strategyClass);

  /**
   * Liefert die User-konfigurierten Strategies
   *
   * @return Strategies
   */
  Collection<IdentifierStrategy> getStrategies();
}
