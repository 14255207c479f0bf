package emds.epi.decl.partner;

import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * This helper class provide several help methods back for the partner implementation.
 * 
 *
 */
public class PartnerHelper {

	
	/**
	 * Creates the request parameter for the partner dispatch operation.
	 * <ul>
	 * <li>BUSINESSOBJECT
	 * <li>MSG
	 * <li>PARAM1 - PARAM4
	 * </ul>
	 * @return
	 */
	public static List<Parameter> getRequestParameter() {
		// Same six parameters, order and flags as DispatchConverter.getRequestParameter. Change
		// both together.
		List<Parameter>result = new ArrayList<Parameter>();
		
		// Only this description is looked up by key; the others are literal text.
		result.add(new Parameter("BUSINESSOBJECT",PropertyTypes.STRING,Parameter.UsagePattern.INPUT,true,LocalizedStringRepository.get("description.name_of_the_business_object")));
		result.add(new Parameter("MSG",PropertyTypes.MESSAGE,Parameter.UsagePattern.INPUT,true,"The object itself"));
		result.add(new Parameter("PARAM1",PropertyTypes.STRING,Parameter.UsagePattern.INPUT,false,"Optional parameter"));
		result.add(new Parameter("PARAM2",PropertyTypes.STRING,Parameter.UsagePattern.INPUT,false,"Optional parameter"));
		result.add(new Parameter("PARAM3",PropertyTypes.STRING,Parameter.UsagePattern.INPUT,false,"Optional parameter"));
		result.add(new Parameter("PARAM4",PropertyTypes.STRING,Parameter.UsagePattern.INPUT,false,"Optional parameter"));
		
		return result;
	}
	
	/**
	 * Creates the response parameter for the partner dispatch operation.
	 * <ul>
	 * <li>STATE
	 * <li>RESULT1 - RESULT4
	 * </ul>
	 * @return
	 */
	public static List<Parameter> getResonseParameter() {
		// Mirrors DispatchConverter.getResonseParameter: five outputs with STATE first, all passed
		// false.
		List<Parameter>result = new ArrayList<Parameter>();
		result.add(new Parameter("STATE",PropertyTypes.STRING,Parameter.UsagePattern.OUTPUT,false,"State of the processing"));
		result.add(new Parameter("RESULT1",PropertyTypes.STRING,Parameter.UsagePattern.OUTPUT,false,"Optional result parameter"));
		result.add(new Parameter("RESULT2",PropertyTypes.STRING,Parameter.UsagePattern.OUTPUT,false,"Optional result parameter"));
		result.add(new Parameter("RESULT3",PropertyTypes.STRING,Parameter.UsagePattern.OUTPUT,false,"Optional result parameter"));
		result.add(new Parameter("RESULT4",PropertyTypes.STRING,Parameter.UsagePattern.OUTPUT,false,"Optional result parameter"));
		
		return result;
	}
	
}
