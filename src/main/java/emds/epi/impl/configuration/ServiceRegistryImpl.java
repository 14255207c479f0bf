/*
 * Extends the base registry's initialization by optionally starting the server runtime from
 * masterdata settings. After the inherited initialize, startupRuntime looks up the
 * MasterdataService and reads its "Startup" group. If RUNTIME equals "start", ignoring case, it
 * creates a RuntimeStartThread. ASYNCH "true" starts that thread separately; otherwise it runs
 * inline.
 */
package emds.epi.impl.configuration;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.serverstate.RuntimeStartThread;

import java.io.InputStream;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Service registry implementation. This class extends the basic reading
 * capabilities by initializing the server runtime.
 */
public class ServiceRegistryImpl extends ServiceRegistryBase {

  public static Logger logger = Logger.getLogger("emds.runtime");

  static final String PARAMETER_SET_STARTUP = "Startup";
  static final String PARAM_RUNTIME = "RUNTIME";
  static final String PARAM_ASYNCH = "ASYNCH";

  public void initialize(InputStream inputStream, boolean wantContainerStartup) throws Exception {
    super.initialize(inputStream, wantContainerStartup);
    startupRuntime();
  }

  public void startupRuntime() throws EpiBaseException {
    MasterdataService masterData =
        (MasterdataService)ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
    // A missing masterdata service or a missing "Startup" group skips the runtime start quietly
    // instead of failing initialization.
    if (masterData == null) {
      return;
    }
    if (!masterData.containsGroup(PARAMETER_SET_STARTUP)) {
      return;
    }
    Map<String, String> params = masterData.getGroup(PARAMETER_SET_STARTUP);
    String runtime = params.get(PARAM_RUNTIME);
    String asynch = params.get(PARAM_ASYNCH);
    if ((runtime != null) && (runtime.equalsIgnoreCase("start"))) {
      RuntimeStartThread runtimeStart = new RuntimeStartThread();
      if (asynch != null && (asynch.equalsIgnoreCase("true"))) {
        runtimeStart.start();
      } else {
        // Calling run() directly does the start work on the caller's thread, so initialize returns
        // only once it finishes.
        runtimeStart.run();
      }
    }
  }


}
