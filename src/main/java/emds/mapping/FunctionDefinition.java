/*
 * Holds a user-written function whose body is Java source text, together with its result type,
 * nullability and parameters. serialize(StringBuilder, int) writes it as a public method into
 * generated class source and records the line where it starts. buildException uses that line and
 * mapping.getMethodOf to turn compiler error positions into lines within the function. The
 * compiled Method is supplied through init, used by evalToValue, and cleared by invalidate
 * whenever the signature changes. serialize(XMLEncoder) stores the definition as a "funcdef"
 * element.
 */
package emds.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.mapping.expr.MappingContext;
import emds.util.LocalizedStringRepository;
import emds.util.SourcePos;
import emds.util.XMLEncoder;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Representation of an internal java function whose body is given as script text.
 */
public class FunctionDefinition extends AbstractFunction {

	protected String functionId;
	protected ClassLoader classLoader;
	protected String name= null;
	TreeMapping mapping; // null, if deregistered.
	int linenr; // linenr index of first line ("public ...")
	private String scriptText;
	/**
	 * The return class is derived from resultType and nullable through getJavaClass2. setType and
	 * setNullable keep it in step with both, and its simple name is the return type in the
	 * generated declaration.
	 */
	private Class resultTypeClass;
	/**
	 * This is the compiled method invoked by evalToValue; invalidate resets it to null.
	 */
	private Method method;

	static String getCurrentUsername() {
		return "unknown user";
	}

	static String getCurrentDateString() {
		return SimpleDateFormat.getDateInstance().format(new Date());
	}

	/*package*/ FunctionDefinition(ClassLoader classLoader, String id) {
		// A new function returns STRING, may return null, and has the body " return null;" until
		// setBody or parseBody replaces it.
		super("new function", getCurrentUsername(), getCurrentDateString());
		this.classLoader = classLoader;
		functionId = id;
		resultType= SimpleTypes.STRING;
		resultTypeClass= resultType.getJavaClass2(true);
		nullable= true;
		parameters = new LinkedList<>();
		scriptText = " return null;";
	}

	/*package*/ FunctionDefinition(ClassLoader classLoader, String id, SimpleType resultType, boolean mayReturnNull,
			             String externalName, String description, String author, String credat)  {
		// Missing description, author or creation date are replaced with "?", the current user or
		// today's date. The body stays null until it is set.
		super(description==null ? "?" : description, author==null ? getCurrentUsername() : author, credat==null ? getCurrentDateString() : credat);
		this.classLoader = classLoader;
		functionId = id;
		name= externalName;
		this.resultType = resultType;
		nullable= mayReturnNull;
		resultTypeClass= resultType.getJavaClass2(mayReturnNull);
		parameters = new LinkedList<>();
		scriptText = null;
	}


	/**
	 * Return a legal Java name for this function
	 */
	 public String getId() {
		 return functionId;
	 }


	@Override
	public String getMethodName() {
		return functionId;
	}

	@Override
	public String getReadableMethodName() {
		return this.name==null ?  description : name;
	}

	@Override
	public String getDisplayName() {
		return this.name==null ?  "unknown" : name;
	}


    /**
     * Counts newline characters. indexOf returns -1 when none is left, +1 makes that 0, and the
     * loop ends. For example, "a\nb\n" gives 2, and " return null;" gives 0.
     */
    private int getScriptLines() {
        int result=0;
        int startIndex= 0;
        while( (startIndex= scriptText.indexOf('\n', startIndex)+1) > 0)
            result++;
        return result;
    }

    /**
     * Generate code, return next line number
     * @param classBody
     * @param currentLineNr
     * @return
     */
    public int serialize(StringBuilder classBody, int currentLineNr) {
    	// Remembers the line of the declaration header so compiler errors can be mapped back to
    	// this function.
    	linenr= currentLineNr;
    	int linecount= getScriptLines();

    	classBody.append("public ");

    	String javaTypename= resultTypeClass.getSimpleName();
    	classBody.append(javaTypename);
        classBody.append(' ');
    	classBody.append(functionId);
    	classBody.append('(');
    	int parCount= 0;

    	for(Parameter par: parameters) {
    		// A comma goes before every parameter except the first.
    		if(parCount>0)
    			classBody.append(',');
    		par.serialize(classBody);
    		parCount++;
    	}

    	classBody.append(") throws ");
    	classBody.append(EpiBaseException.class.getSimpleName());
    	classBody.append(" {\n");
    	classBody.append(scriptText);
    	classBody.append("}\n");

    	return currentLineNr + linecount + 2;
    }

    public void setType(SimpleType returnType) {
    	super.setType(returnType);
    	// Uses the current nullability, so setType and setNullable can be called in either order.
    	resultTypeClass= returnType.getJavaClass2(nullable);
    	invalidate();
    }

    public void setNullable(boolean mayReturnNull) {
    	super.setNullable(mayReturnNull);
    	resultTypeClass= resultType.getJavaClass2(mayReturnNull);
    	invalidate();
    }

    public void insertParameter(int index, Parameter par) {
    	parameters.add(index, par);
		invalidate();
	}

    public void addParameter(Parameter par) {
    	parameters.add(par);
		invalidate();
	}

	public String getBodyText() {
		return scriptText;
	}


	/**
	 * Remove a parameter from the function's parameter list.
	 *
	 * @param parameter
	 */
	@Override
	public void removeParameter(Parameter parameter) {
		parameters.remove(parameter);
		invalidate();
	}


	/**
	 * The method stays cached until a signature change calls invalidate.
	 */
	public void init(Method method) {
		this.method = method;

	}

	private void invalidate() {
		method = null;
	}

	/**
	 * Shared functions have a literal name. Private functions do not have a 'pretty' name.
	 */
	public boolean isShared() {
		return name != null;
	}

	/**
	 * De-register this function if it is not used any longer.
	 * If it has already been removed previously, this method silently has no effect.
	 */
	public void remove() {
		if(mapping != null) {
			mapping.removeFunctionDefinition(this);
		}
	}

	public boolean isRemoved() {
		return mapping == null;
	}


	public void setBody(String text) {
		scriptText= text;
	}

	/**
	 * Compiles with the candidate text and then always restores the previous body, so a successful
	 * check leaves the function unchanged.
	 */
	public void simpleCheck(String text)throws SyntaxException {
		String safe= scriptText;
		parseBody(text);
		scriptText= safe;
	}

	public List<emds.util.type.Parameter> getClassVarDefs() {
	    return mapping.getVarDefs();
	}

	public void parseBody(String text) throws SyntaxException {
		String safe= scriptText;
		// The whole mapping is compiled with the new body. On any exception the old body comes
		// back before a SyntaxException is thrown; on success the new text stays.
		try {
			scriptText= text;
			mapping.compile();
		}catch(Exception e) {
			scriptText= safe;

			String errorMessage= e.getMessage();
			throw buildException(errorMessage);
		}
	}

	private SyntaxException buildException(String errorMessage) {
		
		// -1 marks a position that could not be read from the message.
		int lineNr= -1;
		int colNr= -1;

		try {
			SourcePos pos= new SourcePos(errorMessage, 1);
			pos.expect("Line");
			lineNr= pos.readInt();
			pos.expect(',');
			pos.expect("Column");
			colNr= pos.readInt();
			pos.expect(':');
			errorMessage= pos.readRest();
		}catch(SyntaxException e) {
		}

		FunctionDefinition funcDef= (lineNr<0) ? null : mapping.getMethodOf(lineNr);

		if(funcDef != null) {
			int lineInMethod= lineNr - funcDef.linenr;
			if(funcDef != this) {
				String procedureName= null;
				// An error inside another function names that function: shared functions by
				// display name, private ones by their quoted description.
				if(funcDef.isShared())
					procedureName= funcDef.getDisplayName();
				else
					procedureName= '"' + funcDef.getDescription() + '"';
				return new SyntaxException(errorMessage, lineInMethod, colNr, procedureName);
			}else
				return new SyntaxException(errorMessage, lineInMethod, colNr);

		} else { // error position lies outside any function definition
			// The absolute line in the generated class is reported with a localized label.
			return new SyntaxException(errorMessage, lineNr,colNr, LocalizedStringRepository.get("exception.lt;internally_created_mapping_classgt;"));
		}
	}

	@Override
	public Object evalToValue(MappingContext context, Object[] arguments) throws Exception {
		// When castArguments reports false, null is returned without invoking the method.
		if( !castArguments(arguments))
			return null;

		// The compiled method is invoked on the context object; exceptions from Method.invoke
		// propagate to the caller.
		return method.invoke(context, arguments);
	}

	public void serialize(XMLEncoder encoder)throws XMLStreamException {

		encoder.startElement("funcdef");

		// Only shared functions carry a name attribute.
		if(name != null)
			encoder.writeAttribute("name", name);

		encoder.writeAttribute("type", resultType.getTypename());
		encoder.writeAttribute("nullable", nullable);
		encoder.writeAttribute("id", functionId);
		encoder.writeAttribute("description", description);
		encoder.writeAttribute("author", author);
		encoder.writeAttribute("credat", credat);

		for(Parameter par: parameters)
			par.serialize(encoder);

		encoder.writeTextContent(scriptText);

		encoder.endElement();
		encoder.newline();
	}
}
