package emds.mapping;

/**
 * Mapping functions of a function archive, as a scenario's jar file holds them (test data).
 */
public class TestFunctions
{
    @OrchestraFunction(description = "reverses a string", date = "2024-01-01")
    public static String reverse(String text)
    {
        return new StringBuilder(text).reverse().toString();
    }

    /**
     * Always throws; the test finds "refused apple" in the mapping's error entry.
     */
    @OrchestraFunction(description = "refuses every value", date = "2024-01-01")
    public static String refuse(String text)
    {
        throw new IllegalArgumentException("refused " + text);
    }
}
