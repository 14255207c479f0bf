/*
 * Declares how message lists are created, looked up and freed. Named lists are keyed by a QName
 * plus a system flag, anonymous lists only by a QName. Scenario-wide checks and cleanup are keyed
 * by a scenario identifier string.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

public interface MessageListFactory {
    /**
     * Codes for the three list kinds (scenario, system, anonymous), numbered 0 to 2.
     */
    public static final int MODE_SCENARIO = 0;
    public static final int MODE_SYSTEM = 1;
    public static final int MODE_ANONYMOUS = 2;

    public MessageList createAnonymousMessageList() throws EpiBaseException;
    public MessageList createAnonymousMessageList(QualityOfService qos) throws EpiBaseException;
    public void freeAnonymousMessageList(QName identifier) throws EpiBaseException;
    public MessageList createMessageList(boolean system, QName ident) throws EpiBaseException;
    public MessageList getMessageList(boolean system, QName ident) throws EpiBaseException;
    public MessageList getAnonymousMessageList(QName ident) throws EpiBaseException;
    public void free(boolean system, QName ident) throws EpiBaseException;
    
    /**
     * These two work per scenario identifier rather than per list QName.
     */
    public boolean isReferenced(String scenarioIdentifier) throws EpiBaseException;
    public void freeAllScenarioResources(String scenarioIdentifier) throws EpiBaseException;
}
