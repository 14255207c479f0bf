/*
 * Wraps a script fragment into a Java class body and compiles it with Janino's ClassBodyEvaluator
 * into a subclass of a given base class. The constructor builds the source text once: the optional
 * import declarations, then a public execute() method that holds the script, then one public field
 * per parameter. compile() gets a class loader for the scenario's archive, compiles the body and,
 * on failure, rewrites the compiler's position so that it points into the script rather than into
 * the generated header.
 */
package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.SourcePos;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;
import java.util.logging.Logger;

import org.codehaus.janino.ClassBodyEvaluator;

/**
 * Encapselt Generierung der wrapped-Java-Klasse für eine Javaexpression sowie den
 * Compilierprozess.
 * <p/>
 * Mit Creation des Objektes geht dessen Config über.
 */
public class ScriptCompiler<BaseClass> {

  private static Logger logger = Logger.getLogger("emds.runtime");

  /** Archive mit zentral generierten Klassen und geteilten Classloadern */
  private Reference<JarFile> javaArchive;

  /** Implizite Imports */
  private String[] defaultImports;

  /**
   * Block des Scriptes.
   */
  private String wrappedScript;

  // 1 ohne Imports, sonst 2 + Anzahl der Zeilenumbrüche in den Imports
  private int headNewlines = 0;

  /** Szenario-ID */
  private String scenarioID;

  /**
   * Base class that the generated class extends; compile() passes it to the evaluator.
   */
  private Class<?> extendedType;

  /**
   * Stays null until compile() has run, because only compile() assigns it.
   */
  private ClassLoader parentClassLoader;

  /**
   * Owner's type and name, used only to label compile error messages.
   */
  private String contextType;
  private String contextName;

  public ScriptCompiler(ScenarioElement owner, Reference<JarFile> archive, String importDecl, List<Parameter> properties, Class<BaseClass> baseClass, String script,
      Class<?>[] classImports) {
    // The owner supplies the scenario ID for the archive lookup, and its type and name for error
    // messages.
    this.scenarioID = owner.getProcessScenarioID();
    this.contextType = owner.getType();
    this.contextName = owner.getName();
    this.javaArchive = archive;
    this.extendedType = baseClass;
    // Import classes become canonical names for Janino's default imports; if classImports is null
    // the field stays null and compile() passes an empty array.
    if (classImports != null) {
      int i = 0;
      defaultImports = new String[classImports.length];
      for (Class<?> importClass : classImports) {
        defaultImports[i++] = importClass.getCanonicalName();
      }

    }
    createScript(importDecl, properties, script);
  }

  public ClassLoader getParentClassLoader() {
    return parentClassLoader;
  }
  /**
   * Called from the constructor; the wrapped text is kept and is only compiled when compile() is
   * called.
   */
  public final void createScript(String imports, List<Parameter> properties, String script) {
    StringBuilder buffer = new StringBuilder();
    writeScript(buffer, imports, properties, script);
    this.wrappedScript = buffer.toString();
  }

  protected void writeScript(StringBuilder javaScript, String imports, List<Parameter> properties, String script) {
    if (imports != null) {
      javaScript.append(imports);
      // Counts every newline in the import text so that headNewlines ends up as the number of
      // lines before the script; for "import a.B;\nimport c.D;" that is one newline, plus the
      // appended newline and the execute() line, giving 3.
      int idx = imports.indexOf('\n');
      while (idx >= 0) {
        headNewlines++;
        idx = imports.indexOf('\n', idx + 1);
      }
      javaScript.append("\n");
      headNewlines++;
    }

    javaScript.append("public void execute() throws Exception {\n");
    headNewlines++;

    // The closing brace follows the script directly, so the script must be statements that leave
    // execute()'s braces balanced.
    javaScript.append(script);
    javaScript.append("}\n");
    // Fields are appended after the method, so they never shift the lines counted in headNewlines;
    // properties must not be null.
    for (Parameter property : properties) {
      javaScript.append("public ");
      BaseType parameterType = property.getType();
      Class<?> parameterClass = parameterType.getJavaClass2(false);
      javaScript.append(parameterClass.getName());
      javaScript.append(" ");
      javaScript.append(property.getName());
      javaScript.append(";\n");
    }

  }

  /**
   * Parses the message as an optional File key up to a comma, then Line, a number, a comma,
   * Column, a number and a colon; if any step throws SyntaxException, the class name and message
   * are kept as they were.
   */
  private String correctLineNumber(Exception e) {
    String first = e.getClass().getSimpleName();
    String message = e.getMessage();
    if (headNewlines > 0) {
      SourcePos pos = new SourcePos (message, 1);
      try {
        if (pos.readKey("File")) {
          pos.readUntil(',');
          pos.expect (',');
        }
        pos.expect("Line");
        int line = pos.readInt();
        pos.expect(',');
        pos.expect("Column");
        int column = pos.readInt();
        pos.expect(':');
        if (line >= headNewlines) {
          first = String.format("%s at Line %d, Column %d of script", first, line - headNewlines, column);
        }
        else {
          first = String.format("%s at Line %d, Column %d of header", first, line, column);
        }
        message = pos.getRest();
      }
      catch (SyntaxException se) {
        // Meldung ohne Positionsangabe: unverändert übernehmen
      }
    }
    // Result is the exception class name with its position, then the owner's type and name, then
    // the rest of the message.
    StringBuilder builder = new StringBuilder(200);
    builder.append (first);
    builder.append(" in ");
    builder.append(contextType);
    builder.append(' ');
    builder.append(contextName);
    builder.append(":\n");
    builder.append(message);
    return builder.toString();
  }

  /**
   * Compiliert den Script als Unterklasse des extendedType.
   * @throws ConfigurationException
   */
  public Class<? extends BaseClass> compile() throws EpiBaseException {
    logger.info("Compiling script:" + wrappedScript);
    ClassBodyEvaluator evaluator = new ClassBodyEvaluator();
    evaluator.setExtendedType(extendedType);
    // The class loader is fetched on each compile() call and stored so that getParentClassLoader()
    // can return it afterwards.
    ArchiveService archiveService = (ArchiveService) ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
    parentClassLoader = archiveService.getClassLoaderFromJar(scenarioID, javaArchive);
    evaluator.setParentClassLoader(parentClassLoader);
    try {
      evaluator.setDefaultImports(defaultImports != null ? defaultImports : new String[0]);
      evaluator.cook(wrappedScript);
    }
    catch (Exception compileException) {
      // Any failure while setting imports or cooking becomes a ConfigurationException tagged with
      // the scenario ID.
      throw new ConfigurationException ("scenario: " + scenarioID + " - " + correctLineNumber(compileException));
    }
    // Unchecked cast; setExtendedType made the compiled class a subclass of the base class.
    return (Class<? extends BaseClass>) evaluator.getClazz();
  }

}
