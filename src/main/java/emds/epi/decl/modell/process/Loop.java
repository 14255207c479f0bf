/*
 * Declares a type with no state and only an empty no-argument constructor.
 */
package emds.epi.decl.modell.process;

public class Loop
{
	public Loop() 
	{	
	}

}
