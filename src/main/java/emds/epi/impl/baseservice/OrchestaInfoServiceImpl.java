/*
 * Produces a text report of the server's threads: ThreadMonitor writes a thread dump and then its
 * deadlock search into an in-memory stream, which is decoded back into a String. Any failure
 * becomes a TechnicalException.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.OrchestaInfoService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.impl.util.ThreadMonitor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class OrchestaInfoServiceImpl implements OrchestaInfoService, Service
{
	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
	{
		
	}

	@Override
	public void releaseService()
	{
		
	}

	@Override
	public String getServerThreadInfo() throws EpiBaseException
	{
		try
		{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();			
			// Writes with UTF-8 and autoflush, and the bytes are decoded with the same charset
			// below, so non-ASCII thread names come back intact.
			PrintStream dataOut = new PrintStream(bOut, true, "UTF-8");			
			ThreadMonitor threadMonitor= new ThreadMonitor(dataOut);

			threadMonitor.threadDump();
			threadMonitor.findDeadlock();

			return new String(bOut.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			 throw new TechnicalException("Failed to generate threadinfo", e, false);
		}
		
	}
}
