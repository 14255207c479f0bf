/*
 * Holds one named loop template: three expression texts (init, check, increment), an import
 * statement and an optional panel class name. The constructor wraps each expression text in a
 * ParameterParser once, so each initActivity call only builds text from them. getPanel creates the
 * configured panel by reflection, and initActivity fills the templates from a variable map and
 * attaches a new ScriptLoop to the activity.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.graph.dialogs.PanelDescriptor;
import emds.epi.graph.process.ActivityNodePanelDescriptor;
import emds.util.ParameterParser;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoopDescriptor
{
	public static Logger logger=Logger.getLogger("emds.epi");
	
	private String name;
	private String importStatement;
	private String initPanel;
	private ParameterParser paramInit;
	private ParameterParser paramCheck;
	private ParameterParser paramIncrement;
	
	
	public LoopDescriptor(String name, String initStatement, String checkExpression, String incrementExpression, String importStatement, String initPanel) throws ConfigurationException
	{
		this.name=name;
		paramInit=new ParameterParser(initStatement);
		paramCheck=new ParameterParser(checkExpression);
		paramIncrement=new ParameterParser(incrementExpression);
		this.importStatement=importStatement;
		this.initPanel=initPanel;
	}


	public String getName()
	{
		return name;
	}
	
	@SuppressWarnings("unchecked")
	public ActivityNodePanelDescriptor getPanel(String id, PanelDescriptor desc, ProcessScenario scenario)
	{
		// A null or empty panel class name means the loop has no panel, and callers get null.
		if(initPanel==null || initPanel.length()==0)
		{
			return null;
		}
		Class<ActivityNodePanelDescriptor> panelClass=null;
		
		try{
			// The class is loaded through this class's own class loader. The cast is unchecked, so
			// a class that is not an ActivityNodePanelDescriptor only fails at the cast after
			// construction, inside the second try, and that also yields null.
			panelClass=(Class<ActivityNodePanelDescriptor>)this.getClass().getClassLoader().loadClass(initPanel);
		}
		catch(ClassNotFoundException e)
		{
			logger.log(Level.SEVERE, "couldn't load class "+initPanel, e);
			return null;
		}
		
		try{
			// The panel class needs a public constructor taking exactly (String, PanelDescriptor,
			// ProcessScenario). A missing constructor, a throwing constructor or an abstract class
			// is caught below, logged as SEVERE and turned into null.
			Constructor<ActivityNodePanelDescriptor> constr=panelClass.getConstructor( new Class[]{String.class, PanelDescriptor.class, ProcessScenario.class });
			return constr.newInstance(
					new Object[]{ id, desc, scenario } );
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "couldn't construct instance of "+initPanel, e);
			return null;
		}
	}
	
	public void initActivity(Activity activity, Map<String,String> variables)
	{
		ScriptLoop loop=new ScriptLoop();
		// buildText gets a copy of the variables widened to Map<String,Object>, not the caller's
		// map itself.
		Map<String,Object> resolver=new HashMap<String,Object>(variables);
		
    loop.setSetScriptID(name);
		loop.setCheckExpression(paramCheck.buildText(resolver));
		loop.setImportStatement(importStatement);
    loop.setInitExpression(paramInit.buildText(resolver));
    loop.setIncrementExpression(paramIncrement.buildText(resolver));
    loop.setScriptProps(variables);
		
		// Each call builds a fresh ScriptLoop, so two activities initialised from the same
		// descriptor never share one loop object.
		activity.setLoop(loop);
	}
}
