/*
 * Describes one named scenario entry that can be streamed, read whole, renamed, deleted or checked
 * for existence.
 */
package emds.epi.impl.modell;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ScenarioEntry {
	String getName();
	InputStream getInputStream() throws IOException;
	OutputStream getOutputStream() throws IOException;
	byte[] getContent() throws IOException;
	boolean renameTo(ScenarioEntry entry) throws IOException;
	boolean delete();
	boolean exists();
}
