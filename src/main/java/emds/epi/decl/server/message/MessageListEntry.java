/*
 * Declares one entry of a message list: the message, its identifier, its own string properties and
 * a delete operation.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

public interface MessageListEntry {
    public Map<String, String> getProperties() throws EpiBaseException;
    public Message getMessage() throws EpiBaseException;
    public void delete() throws EpiBaseException;
    public String getMessageIdentifier();
}
