/*
 * Records its creation time and three strings given to the constructor: a configuration folder and
 * two log paths.
 */
package emds.epi.impl.serverstate;

import java.util.Date;

@SuppressWarnings("unused") 
class GeneralInfo
{
	Date date=new Date();
	String configFolder;
	String orchestraLog;
	String tomcatLog;

	public GeneralInfo(String config,String orchestra, String tomcat)
	{
		configFolder=config;
		orchestraLog=orchestra;
		tomcatLog=tomcat;
	}
}
