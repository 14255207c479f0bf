package emds.epi.decl.modell;

import java.io.Serializable;

/**
 * Configuration of one step of a stream channel's inbound or outbound stream chain: names the
 * {@link StreamStepDescriptor} whose runtime class runs the step; steps with settings extend it
 * (the descriptor's config class).
 */
public class StreamStepConfig implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private String stepDescriptorName;

    public StreamStepConfig()
    {
    }

    /**
     * @param stepDescriptorName the name of the step's {@link StreamStepDescriptor}.
     */
    public StreamStepConfig(String stepDescriptorName)
    {
        this.stepDescriptorName = stepDescriptorName;
    }

    /**
     * @return the name of the step's {@link StreamStepDescriptor}.
     */
    public String getStepDescriptorName()
    {
        return stepDescriptorName;
    }

    public void setStepDescriptorName(String stepDescriptorName)
    {
        this.stepDescriptorName = stepDescriptorName;
    }

    @Override
    public StreamStepConfig clone()
    {
        try
        {
            return (StreamStepConfig) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
