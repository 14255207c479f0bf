package emds.epi.decl.modell.process;

/** List of supported bent styles for lines. */
public enum BentStyle
{
    STRAIGHT,
    HV,
    VH,
    HVH,
    VHV; 

    /**
     * Display names, in the same order as the constants.
     */
    public static final String[] names = {"Straight", "HV", "VH", "HVH", "VHV"};
    private static final Object[] values = {STRAIGHT, HV, VH, HVH, VHV};
}
