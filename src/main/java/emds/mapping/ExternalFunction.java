package emds.mapping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.FunctionLoader;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.mapping.expr.MappingContext;
import emds.util.LocalizedStringRepository;
import emds.util.type.ArgumentType;
import emds.util.type.SimpleTypes;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * Mapping function as reference to a function in a jar file.
 * 
 */
public class ExternalFunction extends AbstractFunction
{
    Logger logger = Logger.getLogger( "emds.runtime.ExternalFunction");


	
	// employ the convention that a function of the class 
	// may have an additional and first parameter of type EvaluationContext 
	// which is not present in the declaration of the function 
	// and should not be evaluated in the calling expression

    private final String methodName;
	private final String className;
	/**
	 * Counts references for orphan management. isUsed is true only while the count is positive.
	 */
	private int useCount = 0;
	private Reference<JarFile> jarFileRef;
	private boolean hasContextParameter = false;
	/**
	 * Not serialized. The name-based constructor also leaves it null, so setMethod must run before
	 * evalToValue.
	 */
	private transient Method method;
	
	/**
	 * Creates an external function type reference with the annotated data.
	 * 
	 * @param cls  Mapping function class
	 * @param method  {@link OrchestraFunction} method
	 * @param annotation {@link OrchestraFunction} annotation
	 */
	public ExternalFunction( Class<?> cls, Method method, OrchestraFunction annotation )
	{
		super( annotation );

		this.method = method;
        this.methodName = method.getName();
        className = cls.getName();
		
		Class<?>[] parameterTypes = method.getParameterTypes();
		addParameters( parameterTypes );
		
		Class<?> methodType = method.getReturnType();
		// If no simple type matches the return type, resultType is null and checkValidity rejects
		// the function.
		resultType = SimpleTypes.getType( methodType );
		// A primitive return value can never be null.
		nullable = !methodType.isPrimitive(); 
	}

	/**
	 * Validates the method signature.
	 */
	public void checkValidity() throws ConfigurationException {
		if( resultType == null ) {
		    throw new ConfigurationException( LocalizedStringRepository.get("exception.invalid_return_type_in_function_{0}", new Object[]{methodName}) );
		}
		for( Parameter par: parameters ) {
		    if( par.getValueType() == null ) {
		        throw new ConfigurationException( LocalizedStringRepository.get("exception.invalid_parameter_type_in_function_{0}", new Object[]{methodName} ) );
		    }
		}
	}

	/**
	 * Creates an external function info
	 * 
	 * @param className name of the class declaring the function
	 * @param methodName name of the method
	 * @param hasContextPar whether the method has an additional context parameter
	 * @param description description of the function
	 * @param author author of the function
	 * @param credat creation date
	 * @param useCount used for orphan management
	 */
	public ExternalFunction( String className,  
		    String methodName,
		    boolean hasContextPar, 
		    String description,
		    String author,
		    String credat,
		    int useCount ) {
	    super( description, author, credat );
	    this.className = className;
	    this.methodName = methodName;
	    this.useCount = useCount;
	    hasContextParameter = hasContextPar;
	    // Starts empty. Parameters come from addParameter, and the capacity of 4 is only an
	    // initial size.
	    parameters = new ArrayList<Parameter>(4);
	}

	/**
	 * Flag indicating that this function has an additional hidden context parameter.
	 * @return boolean value.
	 */
	public boolean hasContextParameter()
	{
		return hasContextParameter;
	}

	/**
	 * Add the parameter to the function.
	 * Context parameter are not eligible.
	 * @param par Parameter instance
	 */
	public void addParameter( Parameter par )
	{
		parameters.add( par );
	}
	
	/**
	 * Add the parameters from the array to the function.
	 * Context parameter are not included.
	 * @param parameterTypes Parameter array
	 */
	public void addParameters( Class<?>[] parameterTypes )
	{
		int parCnt = parameterTypes.length;
		int index = 0;
        if( parCnt > 0 ) {
        	Class<?> parameterType = parameterTypes[0];
        	// Only the first parameter can be the hidden context parameter. It is skipped and not
        	// counted as a declared parameter.
        	if( EvaluationContext.class.isAssignableFrom(parameterType) ) {
        		hasContextParameter = true;
        		index++;
        	}
        }
        parameters = new ArrayList<Parameter>(parCnt-index);
        int nameIndex=1;
        while( index < parCnt) {
            Class<?> parameterType = parameterTypes[index++];
            // Names count the declared parameters only. For (EvaluationContext, String, int) this
            // gives par1 as String, not required, and par2 as int, required.
            String parName = "par"+(nameIndex++);
            // Primitive parameters cannot take null, so they are required.
            boolean required = parameterType.isPrimitive();
            Parameter par = new Parameter( this, parName, parameterType, required );
            parameters.add(par);
        }
		
	}
	
	/**
	 * Returns the signature of this function.
	 * The signature is set of the full name of this function and its parameter types.
	 * @return signature
	 */
	public String getSignature()
	{
		// Example: "a.B.f(context,<type1>,<type2>)". An unknown type is written as '?'. isValid
		// looks the function up by this exact string.
		StringBuilder builder = new StringBuilder(100);
		builder.append( getFullName() );
		builder.append( '(' );
		int cnt = 0;
		if( hasContextParameter ) {
			builder.append( "context" );
			cnt++;
		}
		for (Parameter par : parameters){
			ArgumentType parType = par.getValueType();
			if( cnt>0 ) builder.append(',');
			if( parType == null ) {
				builder.append('?');
			}
			else {
				builder.append( parType);
			}
		    cnt++;
		}
		builder.append(')');
		return builder.toString();
	}

	
	/**
	 * Creates the full name of a function
	 * @param classname
	 * @param methodname
	 * @return full name
	 */
	public static String makeFullName( String classname, String methodname)
	{
        StringBuilder builder = new StringBuilder(100);
		builder.append( classname );
		builder.append( '.' );
		builder.append( methodname );
		return builder.toString();
	}
	
	/**
	 * Returns the full name of the function composed from class name and method name.
	 * @return full name
	 */
	public String getFullName()
	{
		return makeFullName(className,methodName);
	}

	/**
	 * Sets the reference to the jar file where this function is stored.
	 * @param jarFileRef
	 */
	public void setJarFile(Reference<JarFile> jarFileRef) 
	{
		this.jarFileRef = jarFileRef;
	}
	
	/**
	 * Returns the reference to the jar file where this function is stored.
	 * @return reference to the jar file.
	 */
	public Reference<JarFile> getJarFile() 
	{
		return jarFileRef;
	}

	/**
	 * Evaluates this reference on the instance of MappingContext.
	 * 
	 * @param context MappingContext
	 * @param arguments parameter of the function call
	 * @throws Exception
	 * @return computed object as value
	 */
	public Object evalToValue( MappingContext context, Object[] arguments ) throws Exception
	{
        // If the arguments cannot be cast, null is returned and the method is never invoked.
        if( !castArguments(arguments) ) return null;
        
		if( hasContextParameter ) {
			// employ the convention that the first parameter is the context
			int len = getParameterCount();
			// The context goes to slot 0 and the arguments move up by one. Two declared parameters
			// give an array of length 3.
			Object[] extendedArgs = new Object[len+1];
			extendedArgs[0] = context;
			for( int idx=0; idx<len; idx++)
			{
				extendedArgs[idx+1] = arguments[idx];
			}
			// Invoked with a null target, so the method must be static.
			return method.invoke(null, extendedArgs);
		}
		return method.invoke(null, arguments);
	}
	
	/**
	 * @return Returns the className.
	 */
	public String getClassName() {
		return className;
	}
	
	
	public void serializeReference( MappingEncoder encoder ) throws XMLStreamException
	{
	    encoder.writeAttribute( "methodName", getMethodName() );
		encoder.writeAttribute( "className", className );
		StringBuilder builder = new StringBuilder(30);
		
		Iterator<Parameter> it = parameters.iterator();
		// With a context parameter the list starts with "context", and every declared type follows
		// after a comma. Without one, the first type opens the list. A null type is written as
		// "null", unlike the '?' in getSignature.
		if( hasContextParameter ) {
			builder.append( "context" );
		}
		else if( it.hasNext() ) {
			Parameter par = it.next();
			ArgumentType parType = par.getValueType();
			builder.append( parType );
		}
		while( it.hasNext() ) {
			Parameter par = it.next();
			builder.append(',');
			ArgumentType parType = par.getValueType();
			builder.append( parType );
		}
		encoder.writeAttribute( "parameters", builder.toString() );
	}
	
	public String getDisplayName() {
		return methodName;
	}
	
	public String getMethodName() {
        return methodName;
    }

    public Method getMethod() {
		return method;
	}

    public void setMethod(Method method) {
		this.method = method;
	}

	public int getUseCount() {
		return useCount;
	}
	
	public void setUseCount(int value) {
		useCount = value;
	}
	
	public void increaseUseCount() {
		useCount++;
	}

	public void decreaseUseCount() {
		useCount--;
	}


	public boolean isUsed(){
		return useCount > 0;
	}

	@Override
	public void removeParameter( Parameter parameter )
	{
	    // The parameter list is fixed by the method signature, so single parameters cannot be
	    // removed.
	    throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals( Object obj )
	{
		// The cast runs only when super.equals is true. The context flag must match as well.
		return super.equals( obj ) && hasContextParameter == ((ExternalFunction)obj).hasContextParameter;
	}

	/**
	 * Looks the function up by signature in the owner scenario's loader and refreshes resultType
	 * from the loaded method. If the function is not found, resultType becomes null. On any
	 * exception the result is false and resultType is left unchanged.
	 */
	public boolean isValid( String ownerScenario ) {
	    ExternalFunction function;
	    
	    try {
    	    ArchiveService archiveService = (ArchiveService) ServiceRegistry.getServiceInstance( "ArchiveService", ArchiveService.class);
    	    FunctionLoader loader = archiveService.getFunctionLoader(ownerScenario);
    	    
    	    function = loader.getFunction( getSignature() );
    	    if( function != null ) {
    	        // update result type
    	        java.lang.Class<?> methodType = function.getMethod().getReturnType();
    	        resultType = SimpleTypes.getType( methodType );
    	    }
    	    else {
    	        resultType = null;
    	    }
	    }
	    catch( Exception e ) {
	        logger.log( Level.SEVERE, "Failed to check vailidity of function", e);
	        return false;
	    }
	    
	    return function != null;
	}

}
