/*
 * Compiles a helper class, then a second class against the helper's bytes, loads both through a
 * class loader fed only by the compiled bytes, and calls the result. A broken source and two bad
 * constructor arguments cover the failure paths.
 */
package emds.util.programming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Sources are compiled by the JDK's javac for the set target version, against classes handed in;
 * compile errors come back as text.
 */
class JDKCompilerTest
{
    private static final String JDK = System.getProperty("java.home");

    @Test
    void compilesAgainstGivenClassesAndReportsErrors() throws Exception
    {
        JDKCompiler compiler = new JDKCompiler(JDK, null, "1.8");
        CompileResult helper = compiler.compile("gen", "Helper",
            "package gen; public class Helper { public static String name() { return \"orders\"; } }",
            Map.of(), Map.of());
        assertFalse(helper.isErr(), helper.getResultText());
        byte[] helperClass = helper.getJavaClasses().get("gen.Helper");
        // Bytes 4 to 7 of a class file hold the minor and major version, so index 7 is the low
        // byte of the major version, which is 52 for Java 8.
        assertEquals(52, helperClass[7], "class file version of Java 8");

        CompileResult hello = compiler.compile("gen", "Hello",
            "package gen; public class Hello { public static String hi() { return \"hi \" + Helper.name(); } }",
            Map.of("gen.Helper", helperClass), Map.of());
        assertFalse(hello.isErr(), hello.getResultText());

        Map<String, byte[]> classes = new HashMap<>(hello.getJavaClasses());
        classes.put("gen.Helper", helperClass);
        // A null parent leaves only the bootstrap loader above this one, so the gen classes can
        // come only from the map and never from the test class path.
        ClassLoader loader = new ClassLoader(null)
        {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException
            {
                byte[] data = classes.get(name);
                if (data == null)
                {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, data, 0, data.length);
            }
        };
        assertEquals("hi orders", loader.loadClass("gen.Hello").getMethod("hi").invoke(null));

        CompileResult broken = compiler.compile("gen", "Broken", "package gen; public class Broken { int x = ; }",
            Map.of(), Map.of());
        assertTrue(broken.isErr());
        // The error text names the source file and line in javac's format.
        assertTrue(broken.getResultText().contains("Broken.java:1: error"), broken.getResultText());
        assertTrue(broken.getJavaClasses().isEmpty());

        // A target of 11 and an empty JDK path are both refused when the compiler is constructed.
        assertThrows(ConfigurationException.class, () -> new JDKCompiler(JDK, null, "11"));
        assertThrows(ConfigurationException.class, () -> new JDKCompiler("", null, "1.8"));
    }
}
