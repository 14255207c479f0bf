package emds.epi.impl.serverstate;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.data.ScenarioImageData;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;
import emds.util.FileHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP-Servlet to return the scenario content to the client.
 */
public class ProcessScenarioImage extends HttpServlet {

	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the scenario identifier parameter.
	 */
	private static final String SCENARIOID = "SCENARIOID";
	
	/**
	 * The name of the node identifier parameter.
	 */
	private static final String NODEID = "NODEID";

	/**
	 * The name of the version parameter.
	 */
	private static final String VERSIONTAG = "VERSIONTAG";

	
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// VERSIONTAG may be absent; null is then passed on and appears as "null" in messages and
		// the file name.
		String scenarioIdentifier = req.getParameter(SCENARIOID);
		String nodeID = req.getParameter(NODEID);
		String versionTag = req.getParameter(VERSIONTAG);
		if (scenarioIdentifier == null) {
			// A missing scenario id ends the request with status 500 before any runtime context is
			// created.
			resp.sendError(500, "Parameter " + SCENARIOID + " not set");
			return;
		}
		if (nodeID == null) {
			// Without NODEID the scenario is fetched from the local node.
			nodeID = BaseNodeData.getNodeId();
		}
		ContentRepresentation contentRepresentation = null;
		RuntimeContextHandle contexHandler = RuntimeContext.createContext(false);

		try {
			// Looks up the deployment service of the node named by nodeID.
			DeploymentService deploymentService = (DeploymentService) ServiceRegistry.getDistributedService(nodeID, 
					"DeploymentService", DeploymentService.class);
			ScenarioImageData sid = deploymentService.getScenarioFile(new ScenarioIdentifier(scenarioIdentifier), versionTag, true);
			if (sid != null) {
				// A null or empty image is answered with the same 500 message as a missing record.
				if ((sid.getImage() == null) || (sid.getImage().length == 0)) {
					resp.sendError(500, "No information available for scenario: " + scenarioIdentifier + " version: " + versionTag);
				} else {
					resp.setHeader("Content-Disposition", "attachment; filename=\"" + makeFileName(sid.getName(), versionTag) + "\"");
					// The length is set before the body is written, so the client gets the exact
					// size.
					resp.setContentLength(sid.getImage().length);
					resp.setContentType("application/binary");
					resp.getOutputStream().write(sid.getImage());
				}
			} else {
				resp.sendError(500, "No information available for scenario: " + scenarioIdentifier + " version: " + versionTag);
			}
			// The context is committed even after an error response, as only EpiBaseException
			// rolls back.
			contexHandler.commit();
			resp.setStatus(HttpServletResponse.SC_OK);
		} catch (EpiBaseException e) {
			contexHandler.rollback();
			resp.sendError(500, e.getLocalizedMessage());
			return;
		} finally {
			// Runs on every path, including after rollback.
			contexHandler.close();
			ResourceHelper.close(contentRepresentation);
		}
	}

	/**
	 * Creates a filename which is build from the given parameters.
	 * @param name The scenario name.
	 * @param version The version id. Might be null.
	 * @return A filename to be used.
	 */
	private String makeFileName(String name, String version) {
		// Example: version "3" gives normalizeName(name) + "_v3.psc"; a null version gives
		// "_vnull.psc".
		return FileHelper.normalizeName(name) + "_v" + version + ".psc";
	}
}
