/*
 * Maps Java types to a SimpleType by asking a fixed, ordered table of SimpleType prototypes
 * whether each can take the type. The first that accepts it creates the runtime type.
 */
package emds.webservice.type.handler;

import emds.util.swing.ProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.BooleanType;
import emds.webservice.type.ByteArrayType;
import emds.webservice.type.ByteType;
import emds.webservice.type.ClassType;
import emds.webservice.type.DateType;
import emds.webservice.type.DoubleType;
import emds.webservice.type.FloatType;
import emds.webservice.type.InputStreamType;
import emds.webservice.type.IntType;
import emds.webservice.type.LongType;
import emds.webservice.type.OrcSimpleType;
import emds.webservice.type.QNameType;
import emds.webservice.type.ShortType;
import emds.webservice.type.SimpleType;
import emds.webservice.type.StringType;
import emds.webservice.type.TypeHandler;
import emds.webservice.type.WSType;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Handles main language types
 */
public class SimpleTypeHandler implements TypeHandler {

    /**
     * The search stops at the first entry whose isAssignable accepts the type, so an earlier entry
     * wins over a later one that would also accept it. The table is static and shared by all
     * instances.
     */
    static final SimpleType[] supportedType = new SimpleType[]{
        //Basic types
        new StringType(),
        new BooleanType(),
        new ByteType(),
        new DoubleType(),
        new FloatType(),
        new IntType(),
        new LongType(),
        new ShortType(),
        new DateType(),
        
        //Binary content
        new ByteArrayType(),
        new InputStreamType(),

        //Specials
        new QNameType(),
        
        //Simple value object
        new OrcSimpleType()
    };

    /**
     * Returns null when no entry accepts the type, which makes isApplicable false.
     */
    private SimpleType findeSimpleType(Type javaType) {
        for (SimpleType type : supportedType) {
            if (type.isAssignable(javaType)) {
                return type;
            }
        }
        return null;
    }
    
    public boolean isApplicable(Type javaType, AnalyzerConfig config) {
        return findeSimpleType(javaType) != null;
    }

    public WSType createType(String owningPath, 
            Map<String, ClassType> typeContext, 
            Type javaType,
            Type containerType, 
            ProgressIndicator progressIndicator, 
            AnalyzerConfig config) throws WSException {

        // The lookup is repeated here and the type is cast to Class. This relies on the type being
        // a Class that some table entry accepts.
        return findeSimpleType(javaType).getRuntimeType((Class)javaType);
    }                
}
