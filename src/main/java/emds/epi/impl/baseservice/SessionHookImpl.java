/*
 * Tracks framework sessions in a concurrent map keyed by the active process identifier, or by a
 * per-thread key when no process identifier is available. getOrCreateActiveSession lazily creates
 * and caches a Session, while releaseSession and releaseAll remove entries.
 * inferGlobalSessionIdentifier derives an id from the process of the active work item.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.TokenReference;
import emds.util.processengine.ProcessEngineUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sofxt.framework.api.session.ContainerSessionHook;
import sofxt.framework.api.session.Session;

public class SessionHookImpl implements ContainerSessionHook {

	/**
	 * A concurrent map, since sessions are created and released from different threads through one
	 * shared hook.
	 */
	private Map<String, Session> activeSessions = new ConcurrentHashMap<String, Session>();

	@Override
	public void releaseAll() {
		activeSessions.clear();
	}

	@Override
	public void releaseSession(String sessionIdentifier) {
		activeSessions.remove(sessionIdentifier);
	}

	@Override
	public String getActiveSessionIdentifier() {
		return ProcessEngineUtil.obtainProcessIdentifier();
	}

	@Override
	public Session getOrCreateActiveSession() {
		String sessionIdentifier = ProcessEngineUtil.obtainProcessIdentifier();
		if (sessionIdentifier == null) {
			// Outside a process each thread gets its own key, e.g. thread id 42 gives "THREAD_42".
			sessionIdentifier = "THREAD_" + Thread.currentThread().getId();
		}

		// An already cached session is reused, so repeated calls from the same process return the
		// same Session.
		if (!activeSessions.containsKey(sessionIdentifier)) {
			activeSessions.put(sessionIdentifier, new Session(sessionIdentifier));
		}

		return activeSessions.get(sessionIdentifier);
	}

	@Override
	public String inferGlobalSessionIdentifier() {
		TokenReference tokenReference = ProcessEngineUtil.obtainTokenReferenceOfActiveWorkItem();
		// Without an active work item there is no global identifier and null is returned.
		if (tokenReference != null) {
			ProcessReference processReference = tokenReference.getProcessReference();
			String globalIdent = processReference.getGlobalSessionIdentifier();
			// The process's global session identifier takes precedence; the process identifier is
			// the fallback.
			if (globalIdent != null) {
				return globalIdent;
			} else {
				return processReference.getProcessIdentifier();
			}
		} else {
			return null;
		}
	}


}
