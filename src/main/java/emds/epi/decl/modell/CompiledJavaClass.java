/*
 * Pairs a class name with its bytes; the array is stored and returned as given, without copying.
 */
package emds.epi.decl.modell;

public class CompiledJavaClass {

    private String className;
    private byte[] classContent;

    public CompiledJavaClass(String className, byte[] classContent) {
        this.className = className;
        this.classContent = classContent;
    }

    public String getClassName() {
        return className;
    }

    public byte[] getClassContent() {
        return classContent;
    }
}
