/*
 * Service interface through which HTTP handlers are added and removed. It covers
 * HttpInboundProcessor objects for chosen HTTP_OPERATION values, HttpServlet instances with a
 * ServletConfiguration, web apps from a jar file and web service plugins. It also offers path
 * lookup and port settings.
 */
package emds.epi.decl.http;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;

public interface ServletEngine extends Service{

	public static final String NAME = "ServletEngine";
	/**
	 * Path separator string "/".
	 */
	public static final String SEPERATOR = "/";
	
	public void unRegisterProcessor(HttpInboundProcessor processor);

	/**
	 * The varargs and Set overloads take the same operations in two forms.
	 */
	public void registerProcessor(HttpInboundProcessor processor, HTTP_OPERATION ...operations) throws EpiBaseException;
	
	public void registerProcessor(HttpInboundProcessor processor, Set<HTTP_OPERATION> operations) throws EpiBaseException;
	
	public void unRegisterServlet(ServletConfiguration servletConfiguration);

	public void registerServlet(HttpServlet servlet, ServletConfiguration servletConfiguration) throws EpiBaseException;
	
	/**
	 * Returns a list, so one processor can map to several context paths.
	 */
	public List<String> getContextPath(HttpInboundProcessor processor);
	
	public String getPath(HttpInboundProcessor processor);

	public void setStandardPort(int port);
	public void setSslPort(int port);
	public void setAuthSslPort(int port);

	/**
	 * The Class argument fixes the return type, so the caller gets the processor already typed by
	 * its unique name.
	 */
	public <T extends HttpInboundProcessor> T lookupGlobalProcessor(Class<T> clazz, String uniqueName);

	public void registerWebApp(String basePath, String jarFileName, boolean useMetaInf);
	
	public void registerWebServicePlugin(Class<?> instanceClass, Object webService, String basePath, int properties) throws EpiBaseException;

}
