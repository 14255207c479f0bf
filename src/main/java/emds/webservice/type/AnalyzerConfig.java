/*
 * Holds three flags that tell type analysis whether to use getters, setters and serializability;
 * the four shared presets cover the common combinations.
 */
package emds.webservice.type;

public class AnalyzerConfig
{
    /**
     * ClassType uses CONFIG_GETTER_SETTER when it analyzes a runtime subclass on demand.
     */
    public static AnalyzerConfig CONFIG_GETTER_SETTER_SERIALIZABLE=new AnalyzerConfig(true, true, true);
    public static AnalyzerConfig CONFIG_GETTER_SETTER=new AnalyzerConfig(true, true, false);
    public static AnalyzerConfig CONFIG_GETTER=new AnalyzerConfig(true, false, false);
    public static AnalyzerConfig CONFIG_SETTER=new AnalyzerConfig(false, true, false);

	private boolean wantGetter;
	private boolean wantSetter;
	private boolean wantSerializable;
	
	public AnalyzerConfig(boolean wantGetter, boolean wantSetter, boolean wantSerializable)
	{
		this.wantGetter=wantGetter;
		this.wantSetter=wantSetter;
		this.wantSerializable=wantSerializable;
		
	}

	public boolean isWantGetter()
	{
		return wantGetter;
	}

	public boolean isWantSetter()
	{
		return wantSetter;
	}

	public boolean isWantSerializable()
	{
		return wantSerializable;
	}
	
	
	
}
