/*
 * Connection factory variant that returns a plain Socket and may throw any Exception.
 */
package emds.epi.decl.server.landscape;

import java.net.Socket;

public interface TCPIPConnectionFactory extends ConnectionFactory {

  Socket getConnection() throws Exception;

}
