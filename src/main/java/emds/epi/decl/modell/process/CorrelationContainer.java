package emds.epi.decl.modell.process;

import java.util.List;

/**
 * Interface to access the correlation set data
 */
public interface CorrelationContainer
{
    /**
     * Retrurns a list of correlations
     * @return list of correlations. May be empty.
     */
    public List<Correlation> getCorrelations();

    /**
     * Sets the list of correlations
     * @param correlations list of correlation to set
     */
    public void setCorrelations(List<Correlation> correlations);
}
