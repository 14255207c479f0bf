package emds.epi.decl.partner;

import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.process.Expression;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines several helper methods to convert for the dispatch to assignments.
 * 
 * 
 */
public class DispatchConverter {

	/**
	 * Converts the dispatch mapping attributes to a list of assignment
	 * attributes default
	 * 
	 * @param mappings
	 * @param wantRequest
	 *            if true the request is converted, else the response.
	 * @return
	 */
	public static List<Assignment> convert(List<DispatchMapping> mappings, boolean wantRequest) {
		List<Assignment> result = new ArrayList<Assignment>();
		// A null list gives an empty result instead of an exception.
		if (mappings != null) {
			for (DispatchMapping map : mappings) {
				// Each mapping carries its own request flag. Only the mappings whose flag equals
				// wantRequest become assignments, in list order. For example, two request and one
				// response mapping give two assignments when wantRequest is true.
				if (map.isRequest() == wantRequest) {
					result.add(new Assignment(map.getTarget(), map.getExpression(), map.getLanguage()));
				}
			}
		}
		return result;
	}

	/**
	 * Converts a list of assignmens to the dispatch mappings.
	 * 
	 * @param assignments
	 * @param request
	 *            defines if the assignment are used for a request or response
	 * @return
	 */
	public static List<DispatchMapping> convertAssignments(List<Assignment> assignments, boolean request) {
		List<DispatchMapping> result = new ArrayList<DispatchMapping>();
		// assignments must not be null; unlike convert, this loop does not guard against it.
		for (Assignment assignment : assignments) {
			DispatchMapping mapping = new DispatchMapping();
			Expression expr = assignment.getSourceExpression();
			// An assignment without a source expression still yields a mapping, with expression
			// and language left unset.
			if (expr != null) {
				mapping.setExpression(expr.getExpression());
				mapping.setLanguage(expr.getLanguage());
			}
			// All mappings get the same direction flag, so request and response assignments need
			// separate calls.
			mapping.setRequest(request);
			mapping.setTarget(assignment.getTargetName());
			result.add(mapping);
		}
		return result;
	}

	/**
	 * Create a artificial partner interface.
	 * 
	 * @return
	 */
	public static ServiceInterface getParnterInterface() {
		ServiceInterface dummy = new ServiceInterface("emds:internal", -1L);
		List<Parameter> result = new ArrayList<>();
		// Request parameters come first, then response ones: six inputs and five outputs give
		// eleven parameters.
		result.addAll(getRequestParameter());
		result.addAll(getResonseParameter());
		dummy.setParameter(result);
		// Request-response, because the operation takes inputs and also returns STATE and the
		// result values.
		dummy.setExchangePattern(ServiceExchangePattern.REQUEST_RESPONSE);
		return dummy;
	}

	/**
	 * Creates a list of input mapping parameter
	 * 
	 * @return
	 */
	public static List<Parameter> getRequestParameter() {
		// Keep the order and flags identical to PartnerHelper.getRequestParameter. BUSINESSOBJECT
		// and MSG are passed true; PARAM1 to PARAM4 are passed false.
		List<Parameter> result = new ArrayList<Parameter>();
		result.add(new Parameter("BUSINESSOBJECT", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, true, LocalizedStringRepository.get("description.name_of_the_business_object")));
		result.add(new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true, "The object itself"));
		result.add(new Parameter("PARAM1", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, false, "Optional parameter"));
		result.add(new Parameter("PARAM2", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, false, "Optional parameter"));
		result.add(new Parameter("PARAM3", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, false, "Optional parameter"));
		result.add(new Parameter("PARAM4", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, false, "Optional parameter"));
		return result;
	}

	/**
	 * Creates the result parameter defintions
	 * 
	 * @return
	 */
	public static List<Parameter> getResonseParameter() {
		List<Parameter> result = new ArrayList<Parameter>();
		// All five outputs, STATE included, are passed false. Keep them in step with
		// PartnerHelper.getResonseParameter.
		result.add(new Parameter("STATE", PropertyTypes.STRING, Parameter.UsagePattern.OUTPUT, false, "State of the processing"));
		result.add(new Parameter("RESULT1", PropertyTypes.STRING, Parameter.UsagePattern.OUTPUT, false, "Optional result parameter"));
		result.add(new Parameter("RESULT2", PropertyTypes.STRING, Parameter.UsagePattern.OUTPUT, false, "Optional result parameter"));
		result.add(new Parameter("RESULT3", PropertyTypes.STRING, Parameter.UsagePattern.OUTPUT, false, "Optional result parameter"));
		result.add(new Parameter("RESULT4", PropertyTypes.STRING, Parameter.UsagePattern.OUTPUT, false, "Optional result parameter"));
		return result;
	}
}
