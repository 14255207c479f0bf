/*
 * Runs the polling loop in its own thread under the server security context. It sleeps for the
 * service's current period, then scans all directories, and repeats until shutdown clears the
 * running flag.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.server.security.SecurityContext;

public class AutoDeploymentThread extends Thread {
	private AutoDeploymentServiceImpl autoDeploymentService;

	private transient boolean running = true;

	public AutoDeploymentThread(AutoDeploymentServiceImpl autoDeploymentService) {
		this.autoDeploymentService = autoDeploymentService;
	}

	@Override
	public void run() {
		SecurityContext.assignAndImpersonateServer();
		setName(AutoDeploymentThread.class.getCanonicalName());
		while (running) {
			try {
				Thread.sleep(autoDeploymentService.getPollingPeriod());
			} catch (InterruptedException exc) {
				// can be ignored
			}
			if (!running) {
				break;
			}
			autoDeploymentService.checkAllDirectories();
		}
	}

	public void shutdown() {
		// A thread that is still sleeping is not interrupted. It sees the flag when it wakes and
		// exits without scanning, and join gives up after ten seconds.
		running = false;
		try {
			join(10 * 1000);
		} catch (InterruptedException exc) {
			// can be ignored
		}
	}
}
