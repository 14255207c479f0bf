package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.util.Map;

import org.hibernate.cfg.Configuration;

/**
 * Hibernate helper class. Supports to read masterdata parameters for
 * environments.
 */
public class HibernateHelper {

  public HibernateHelper() {
  }

  /**
   * Initializes the hibernate using masterdata parameters. After the
   * configuration form the resource file this will check the masterdata and
   * will override the hibernate parameter.
   */
  public static void initializeHibernate(Configuration hibernateConfig) {
    // Only keys starting with "hibernate" in the masterdata group "database" are copied,
    // overriding values read from the resource file. A null group or an EpiBaseException leaves
    // the file configuration unchanged.
    MasterdataService masterData =
        (MasterdataService)ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
    try {
      Map<String, String> hibernate = masterData.getGroup("database");
      if (hibernate != null) {
        for (String key : hibernate.keySet()) {
          if (key.startsWith("hibernate")) {
            hibernateConfig.setProperty(key, hibernate.get(key));
          }
        }
      }
    } catch (EpiBaseException e) {
    }
  }
}
