/*
 * Converts alert rule and action definitions into flat data objects and writes such data objects
 * back into existing definitions. The make methods read a definition and copy its fields into a
 * new data object, turning delays and argument expressions into strings. The overwrite methods
 * check the incoming data, parse those strings again, and change the given definition in place.
 * Variable declarations passed to the constructor are kept in one map that is consulted only when
 * incoming variable data is checked. In each overwrite, the subtype-specific step runs first, and
 * the shared fields are written only after it returns without an exception.
 */
package ixvarex.alert;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.security.TwoWayPassword;
import emds.util.Duration;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixvarex.alert.decl.AbstractRuleDef;
import ixvarex.alert.decl.ActionCallDef;
import ixvarex.alert.decl.DelayCheckRuleDef;
import ixvarex.alert.decl.DelayedThresholdRuleDef;
import ixvarex.alert.decl.ExpressionDef;
import ixvarex.alert.decl.ExpressionParser;
import ixvarex.alert.decl.Parameter;
import ixvarex.alert.decl.RuleDef;
import ixvarex.alert.decl.ThresholdRuleDef;
import ixvarex.alert.decl.VariableDecl;
import ixvarex.alert.decl.VariableRefExprDef;
import ixvarex.alert.decl.actions.ActionDef;
import ixvarex.alert.decl.actions.ChannelStopDef;
import ixvarex.alert.decl.actions.EmailSenderDef;
import ixvarex.alert.decl.actions.FileWriterDef;
import ixvarex.alert.decl.actions.JavaActionDef;
import ixvarex.alert.decl.actions.LogWriterDef;
import ixvarex.alert.decl.actions.SNMPSenderDef;
import ixvarex.alert.decl.actions.SystemEventWriterDef;
import ixvarex.alert.server.decl.monitor.data.actions.ActionData;
import ixvarex.alert.server.decl.monitor.data.actions.ActionParameterData;
import ixvarex.alert.server.decl.monitor.data.actions.ChannelStopData;
import ixvarex.alert.server.decl.monitor.data.actions.EmailSenderData;
import ixvarex.alert.server.decl.monitor.data.actions.FileWriterData;
import ixvarex.alert.server.decl.monitor.data.actions.JavaActionData;
import ixvarex.alert.server.decl.monitor.data.actions.LogWriterData;
import ixvarex.alert.server.decl.monitor.data.actions.SNMPSenderData;
import ixvarex.alert.server.decl.monitor.data.actions.SystemEventWriterData;
import ixvarex.alert.server.decl.monitor.data.rules.ActionCallData;
import ixvarex.alert.server.decl.monitor.data.rules.DelayCheckRuleData;
import ixvarex.alert.server.decl.monitor.data.rules.DelayedThresholdRuleData;
import ixvarex.alert.server.decl.monitor.data.rules.RuleData;
import ixvarex.alert.server.decl.monitor.data.rules.RuleVariableData;
import ixvarex.alert.server.decl.monitor.data.rules.ThresholdRuleData;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public class DataObjectConverter {

    /**
     * Keyed by variable type name. checkVariableData looks names up here, so only variables
     * registered at construction can be written into a rule.
     */
    private Map<String, VariableDecl> variableDecls = new HashMap<>();

    /**
     * Each declaration is stored under its type name. If two declarations share a name, the one
     * the set yields last replaces the earlier one.
     */
    public DataObjectConverter(Set<VariableDecl> decls) {
        for (VariableDecl decl : decls) {
            variableDecls.put(decl.getVariableTypeName(), decl);
        }
    }

    /**
     * Picks the subtype converter with the instanceof chain. Any other RuleDef type returns null
     * before a shared field is read. The shared fields, action calls and scope are then filled in
     * the same way for every subtype.
     */
    public RuleData makeRuleData(RuleDef def) throws ConfigurationException {
        RuleData result = null;
        if (def instanceof DelayCheckRuleDef) {
            result = makeDelayCheckRuleData((DelayCheckRuleDef) def);
        }
        else if (def instanceof ThresholdRuleDef) {
            result = makeThresholdRuleData((ThresholdRuleDef) def);
        }
        else if (def instanceof DelayedThresholdRuleDef) {
            result = makeDelayedThresholdRuleData((DelayedThresholdRuleDef) def);
        }
        else
        {
            return null;
        }
        String name;
        if (def.getDisplayName() != null) {
            name = def.getDisplayName();
        }
        else {
            // Fallback name built from the rule type and the ident. For example, type "Threshold"
            // with ident "r7" gives "Threshold r7".
            name = result.getRuleType() + " " + def.getUniqueIdent();
        }
        result.setDisplayName(name);
        result.setIdent(def.getUniqueIdent());
        result.setDescription(def.getDescription());
        result.setActive(def.isActivated());

        Calendar timeBegin = def.getTimeBegin();
        Calendar timeEnd = def.getTimeEnd();

        // Calendar values become plain Dates, and null stays null. dateToCalendar performs the
        // reverse step when data is written back.
        result.setTimeBegin(timeBegin == null ? null : timeBegin.getTime());
        result.setTimeEnd(timeEnd == null ? null : timeEnd.getTime());
        result.setBusinessCalendarId(def.getBusinessCalendarId());
        result.setCalendarContainsDays(def.isCalendarContainsDays());

        List<ActionCallDef> callDef = def.getActionCalls();
        List<ActionCallData> actions = new ArrayList<>();
        // Each action call keeps its actor ident and constraint. Argument expressions are
        // flattened with toString, and overwriteRuleDef later parses these strings with
        // ExpressionParser.
        for (ActionCallDef current : callDef) {
            ActionCallData actionCall = new ActionCallData();
            actionCall.setActionID(current.getActorIdent());
            actionCall.setConstraint(current.getConstraint());
            Map<String, ExpressionDef> argDef = current.getArguments();
            Map<String,String> arguments = new HashMap<>();
            for (String key : argDef.keySet()) {
                arguments.put(key, argDef.get(key).toString());
            }
            actionCall.setArguments(arguments);
            actions.add(actionCall);
        }
        result.setActions(actions);

        // Copied into a new HashMap, so adding or removing entries on the data object does not
        // alter the definition's own scope map.
        Map<VariablePropertyDef,String> scope = new HashMap<>(def.getScope());
        result.setScope(scope);

        return result;
    }


    /**
     * The delay is stored as the text of the Duration, which parseDelay turns back into a
     * Duration. The constraint comes from the value expression and the event from the received
     * expression. Each must be a plain variable reference, or getVariable throws.
     */
    private DelayCheckRuleData makeDelayCheckRuleData(DelayCheckRuleDef def) throws ConfigurationException {
        DelayCheckRuleData result = new DelayCheckRuleData();
        result.setDelay(def.getDelay().toString());

        // constraint
        VariableDecl constraint = getVariable(def.getValueExpression());
        RuleVariableData constData = new RuleVariableData();
        constData.setVariableName(constraint.getVariableTypeName());
        constData.setVariableSource(constraint.getVariableSource());
        constData.setDescription(constraint.getDescription());
        result.setConstraint(constData);

        // event
        VariableDecl event = getVariable(def.getReceivedExpression());
        RuleVariableData eventData = new RuleVariableData();
        eventData.setVariableName(event.getVariableTypeName());
        eventData.setVariableSource(event.getVariableSource());
        eventData.setDescription(event.getDescription());
        result.setEvent(eventData);

        return result;
    }


    /**
     * Only the declaration behind the value expression is described. The two thresholds and the
     * compare direction are copied unchanged.
     */
    private ThresholdRuleData makeThresholdRuleData(ThresholdRuleDef def) throws ConfigurationException {
        ThresholdRuleData result = new ThresholdRuleData();

        // variable
        VariableDecl variable = getVariable(def.getValueExpression());
        RuleVariableData varData = new RuleVariableData();
        varData.setVariableName(variable.getVariableTypeName());
        varData.setVariableSource(variable.getVariableSource());
        varData.setDescription(variable.getDescription());
        result.setVariable(varData);

        result.setThreshold1(def.getThreshold1());
        result.setThreshold2(def.getThreshold2());
        result.setCompareLower(def.isCompareLower());


        return result;
    }


    /**
     * Built as a DelayedThresholdRuleData but returned under the general type. It holds one
     * threshold plus a delay in text form, unlike the two thresholds of the plain threshold rule.
     */
    private RuleData makeDelayedThresholdRuleData(DelayedThresholdRuleDef def) throws ConfigurationException {
        DelayedThresholdRuleData result = new DelayedThresholdRuleData();

        // variable
        VariableDecl variable = getVariable(def.getValueExpression());
        RuleVariableData varData = new RuleVariableData();
        varData.setVariableName(variable.getVariableTypeName());
        varData.setVariableSource(variable.getVariableSource());
        varData.setDescription(variable.getDescription());
        result.setVariable(varData);
        result.setThreshold(def.getThreshold());
        result.setCompareLower(def.isCompareLower());
        result.setDelay(def.getDelay().toString());

        return result;
    }

    /**
     * The parser gets the target's context variables, so argument strings may refer to them. Every
     * action call is rebuilt and parsed before the target is touched. A parse exception therefore
     * leaves the target unchanged.
     */
    public void overwriteRuleDef(RuleDef target, RuleData data) throws EpiBaseException {
        ExpressionParser expressionParser = new ExpressionParser(null, target.getContextVariables());

        // A null scope in the data yields an empty map, so the target's scope is then emptied
        // rather than kept.
        Map<VariablePropertyDef,String> scope = new HashMap<>();
        if (data.getScope() != null) {
            scope.putAll(data.getScope());
        }

        ArrayList<ActionCallDef> actions = new ArrayList<>();
        for (ActionCallData current : data.getActions()) {
            ActionCallDef callDef = new ActionCallDef();
            callDef.setActorIdent(current.getActionID());
            callDef.setConstraint(current.getConstraint());
            Map<String,String> argData = current.getArguments();
            for (String key : argData.keySet()) {
                String strExpr = argData.get(key);

                // An argument whose text is exactly two double quotes is skipped and is not set on
                // the call at all.
                if ("\"\"".equals(strExpr)) {
                    continue;
                }

                ExpressionDef expr = expressionParser.parse(strExpr);
                // When the parser returns null, the argument is also left out instead of being
                // stored as null.
                if (expr != null) {
                    callDef.setArgument(key, expr);
                }
            }
            actions.add(callDef);
        }

        // The data and the target must be the same rule kind. A mismatch, such as threshold data
        // with a delay-check target, throws here before any shared field is written.
        if (data instanceof DelayCheckRuleData && target instanceof DelayCheckRuleDef) {
            overwriteDelayCheckRuleDef((DelayCheckRuleDef) target, (DelayCheckRuleData) data);
        }
        else if (data instanceof ThresholdRuleData && target instanceof ThresholdRuleDef) {
            overwriteThresholdRuleDef((ThresholdRuleDef) target, (ThresholdRuleData) data);
        }
        else if (data instanceof DelayedThresholdRuleData && target instanceof DelayedThresholdRuleDef) {
            overwriteDelayedThresholdRuleDef((DelayedThresholdRuleDef) target, (DelayedThresholdRuleData) data);
        }
        else {
            throw new ConfigurationException("cannot overwrite " +
                    target.getClass().getSimpleName() + " with " +
                    data.getClass().getSimpleName());
        }

        target.setDisplayName(data.getDisplayName());
        target.setDescription(data.getDescription());
        target.setActivated(data.isActive());
        target.setTimeBegin(dateToCalendar(data.getTimeBegin()));
        target.setTimeEnd(dateToCalendar(data.getTimeEnd()));
        target.setBusinessCalendarId(data.getBusinessCalendarId());
        target.setCalendarContainsDays(data.isCalendarContainsDays());

        // Clears the list that getActionCalls returns, then adds the rebuilt calls in the data's
        // order, replacing the previous calls.
        target.getActionCalls().clear();
        for (ActionCallDef callDef : actions) {
            target.addActionCall(callDef);
        }

        ((AbstractRuleDef) target).setScope(scope);
    }


    /**
     * Accepts only a VariableRefExprDef with a declaration attached. A null expression, a missing
     * declaration and any other expression kind each raise their own ConfigurationException.
     */
    private static VariableDecl getVariable(ExpressionDef exprDef) throws ConfigurationException {
        if (exprDef == null) {
            throw new ConfigurationException("no variable reference");
        }
        if (exprDef instanceof VariableRefExprDef) {
            VariableRefExprDef refExpr = (VariableRefExprDef) exprDef;
            VariableDecl varDecl = refExpr.getVarDecl();
            if (varDecl == null) {
                throw new ConfigurationException("invalid variable reference");
            }
            return varDecl;
        }
        else {
            throw new ConfigurationException("expected variable reference but got " +
                    exprDef.getClass().getSimpleName());
        }
    }


    /**
     * NumberFormatException extends IllegalArgumentException, so it must be caught first. Bad
     * numbers report the delay text, and every other IllegalArgumentException is reported as a bad
     * time unit.
     */
    private static Duration parseDelay(String delayStr) throws ConfigurationException {
        try {
            return Duration.parse(delayStr);
        }
        catch (NumberFormatException e) {
            throw new ConfigurationException("invalid delay " + delayStr);
        }
        catch (IllegalArgumentException e) {
            throw new ConfigurationException("invalid time unit", e);
        }
    }


    /**
     * Checks run in this order: data present, then name non-null and non-empty, then source
     * non-null and non-empty. Only the name is used for the lookup, and the source just has to be
     * non-empty. The result is the declaration registered in the constructor, not the one inside
     * the target rule.
     */
    private VariableDecl checkVariableData(RuleVariableData varData) throws ConfigurationException {
        if (varData == null) {
            throw new ConfigurationException("no variable data");
        }

        String varSource = varData.getVariableSource();
        String varName = varData.getVariableName();
        if (varName == null) {
            throw new ConfigurationException("no variable name");
        }
        if (varName.isEmpty()) {
            throw new ConfigurationException("invalid variable name");
        }
        if (varSource == null) {
            throw new ConfigurationException("no variable source");
        }
        if (varSource.isEmpty()) {
            throw new ConfigurationException("invalid variable source");
        }

        VariableDecl variableDecl = variableDecls.get(varName);
        if (variableDecl == null) {
            throw new ConfigurationException("unknown variable " + varName);
        }

        return variableDecl;
    }


    /**
     * Accepts any subtype of DECIMAL or of DOUBLE. Every other value type is rejected.
     */
    private void checkNumericVariable(RuleVariableData varData) throws ConfigurationException {
        VariableDecl variableDecl = checkVariableData(varData);
        SimpleType valueType = variableDecl.getValueType();
        if (!valueType.isSubtype(SimpleTypes.DECIMAL) &&
            !valueType.isSubtype(SimpleTypes.DOUBLE))
        {
            throw new ConfigurationException("expected numeric variable");
        }
    }


    private void checkBooleanVariable(RuleVariableData varData) throws ConfigurationException {
        VariableDecl variableDecl = checkVariableData(varData);
        SimpleType valueType = variableDecl.getValueType();
        // Compares by reference with SimpleTypes.BOOLEAN, so only that exact instance passes. The
        // numeric and datetime checks use isSubtype instead.
        if (valueType != SimpleTypes.BOOLEAN) {
            throw new ConfigurationException("expected boolean variable");
        }
    }


    private void checkDatetimeVariable(RuleVariableData varData) throws ConfigurationException {
        VariableDecl variableDecl = checkVariableData(varData);
        SimpleType valueType = variableDecl.getValueType();
        // Any subtype of DATETIME passes.
        if (!valueType.isSubtype(SimpleTypes.DATETIME)) {
            throw new ConfigurationException("expected datetime variable");
        }
    }


    /**
     * Validation only. The parsed number is discarded and the same string is returned, so callers
     * can wrap a setter argument with it. A null string throws, and so does text that parseNumber
     * cannot read.
     */
    public static String checkThreshold(String strThreshold) throws ConfigurationException {
        if (strThreshold == null) {
            throw new ConfigurationException("no threshold data");
        }
        // throws exception if it is no number
        ExpressionParser.parseNumber(strThreshold);
        return strThreshold;
    }


    private void overwriteDelayedThresholdRuleDef(DelayedThresholdRuleDef target,
                                                  DelayedThresholdRuleData data)
            throws ConfigurationException
    {
        RuleVariableData varData = data.getVariable();
        // Checking first ensures varData is non-null and refers to a registered numeric variable
        // before its fields are copied.
        checkNumericVariable(varData);
        // The declaration behind the target's value expression is updated in place. The expression
        // object itself stays the same, and only its name, source and description change.
        VariableDecl vDecl = getVariable(target.getValueExpression());

        vDecl.setVariableTypeName(varData.getVariableName());
        vDecl.setVariableSource(varData.getVariableSource());
        vDecl.setDescription(varData.getDescription());

        // The threshold is validated and set before the delay is parsed. An invalid delay throws
        // after the threshold and the compare direction have already been set on the target.
        target.setThreshold(checkThreshold(data.getThreshold()));
        target.setCompareLower(data.isCompareLower());
        target.setDelay(parseDelay(data.getDelay()));

    }


    private void overwriteThresholdRuleDef(ThresholdRuleDef target, ThresholdRuleData data) throws ConfigurationException {
        RuleVariableData varData = data.getVariable();
        checkNumericVariable(varData);
        VariableDecl vDecl = getVariable(target.getValueExpression());

        vDecl.setVariableTypeName(varData.getVariableName());
        vDecl.setVariableSource(varData.getVariableSource());
        vDecl.setDescription(varData.getDescription());

        // Both thresholds go through checkThreshold, so a null second threshold throws just as a
        // null first one does.
        target.setThreshold1(checkThreshold(data.getThreshold1()));
        target.setThreshold2(checkThreshold(data.getThreshold2()));
        target.setCompareLower(data.isCompareLower());
    }


    /**
     * The constraint must be a boolean variable and the event a datetime variable. Each one
     * rewrites the declaration behind its own expression on the target.
     */
    private void overwriteDelayCheckRuleDef(DelayCheckRuleDef target, DelayCheckRuleData data)
            throws ConfigurationException
    {
        // delay
        target.setDelay(parseDelay(data.getDelay()));

        // constraint
        RuleVariableData constData = data.getConstraint();
        checkBooleanVariable(constData);
        VariableDecl constVarDecl = getVariable(target.getValueExpression());

        constVarDecl.setVariableTypeName(constData.getVariableName());
        constVarDecl.setVariableSource(constData.getVariableSource());
        constVarDecl.setDescription(constData.getDescription());


        // event
        RuleVariableData eventData = data.getEvent();
        checkDatetimeVariable(eventData);
        VariableDecl eventVarDecl = getVariable(target.getReceivedExpression());

        eventVarDecl.setVariableTypeName(eventData.getVariableName());
        eventVarDecl.setVariableSource(eventData.getVariableSource());
        eventVarDecl.setDescription(eventData.getDescription());
    }



    /**
     * Subtype fields come from makeActionDataInstance, and the ident, description and parameter
     * list are added for every kind. Each parameter type is stored as the text of its toString.
     */
    public ActionData makeActionData(ActionDef def) {
        ActionData result = makeActionDataInstance(def);

        result.setIdent(def.getIdent());
        result.setDescription(def.getDescription());

        List<ActionParameterData> parameterList = new ArrayList<>();
        for (Parameter current : def.getParameters()) {
            ActionParameterData paramData = new ActionParameterData();
            paramData.setName(current.getName());
            paramData.setOptional(current.isOptional());
            paramData.setType(current.getType().toString());
            parameterList.add(paramData);
        }
        result.setParameters(parameterList);

        return result;
    }


    /**
     * One branch per known action kind. Any other ActionDef yields a plain ActionData, which
     * carries only the shared fields added by makeActionData.
     */
    private ActionData makeActionDataInstance(ActionDef def) {
        ActionData result;
        if (def instanceof ChannelStopDef) {
            result = new ChannelStopData();
        }
        else if (def instanceof EmailSenderDef) {
            EmailSenderDef esDef = (EmailSenderDef) def;
            EmailSenderData esData = new EmailSenderData();
            esData.setHost(esDef.getHost());
            esData.setPort(esDef.getPort());
            esData.setUser(esDef.getUser());
            // Stores what getPassword returns on the TwoWayPassword, and null stays null.
            // overwriteActionDefInstance rebuilds it with TwoWayPassword.createFromData.
            esData.setPassword(esDef.getPassword() == null ? null : esDef.getPassword().getPassword());
            esData.setReceiver(esDef.getReceiver());
            esData.setSender(esDef.getSender());

            result = esData;
        }
        else if (def instanceof FileWriterDef) {
            FileWriterDef fwDef = (FileWriterDef) def;
            FileWriterData fwData = new FileWriterData();
            fwData.setFilepath(fwDef.getFilepath());
            fwData.setEncoding(fwDef.getEncoding());
            // Maps the newline text to a label. "\r" gives MacOS and "\n" gives Unix. Anything
            // else, including "\r\n", null or another string, gives Windows.
            String fileType = "Windows";
            String newLine = fwDef.getNewline();
            if ("\r".equals(newLine)) {
                fileType = "MacOS";
            }
            if ("\n".equals(newLine)) {
                fileType = "Unix";
            }
            fwData.setNewline(fileType);

            result = fwData;
        }
        else if (def instanceof JavaActionDef) {
            JavaActionDef jaDef = (JavaActionDef) def;
            JavaActionData jaData = new JavaActionData();
            jaData.setCode(jaDef.getCode());
            // Copied into a new list, so the data object and the definition do not share one
            // import list.
            List<String> targetImports = new ArrayList<>(jaDef.getImports());
            jaData.setImports(targetImports);

            result = jaData;
        }
        else if (def instanceof LogWriterDef) {
            LogWriterDef lwDef = (LogWriterDef) def;
            LogWriterData lwData = new LogWriterData();
            lwData.setLogLevel(lwDef.getLogLevel());
            lwData.setLoggerName(lwDef.getLoggerName());

            result = lwData;
        }
        else if (def instanceof SNMPSenderDef) {
            SNMPSenderDef snmpDef = (SNMPSenderDef) def;
            SNMPSenderData snmpData = new SNMPSenderData();
            snmpData.setHost(snmpDef.getHost());
            snmpData.setCommunity(snmpDef.getCommunity());
            snmpData.setSnmpOid(snmpDef.getSnmpOid());

            result = snmpData;
        }
        else if (def instanceof SystemEventWriterDef) {
            SystemEventWriterData sewData = new SystemEventWriterData();
            sewData.setEventType(((SystemEventWriterDef) def).getEventType());
            result = sewData;
        }
        else {
            result = new ActionData();
        }

        return result;
    }


    /**
     * The subtype-specific fields are written first. A kind mismatch throws before the ident and
     * description are changed.
     */
    public void overwriteActionDef(ActionDef target, ActionData data) throws ConfigurationException {
        overwriteActionDefInstance(target, data);
        target.setIdent(data.getIdent());
        target.setDescription(data.getDescription());
    }


    private void overwriteActionDefInstance(ActionDef target, ActionData data) throws ConfigurationException {
        // Data and target must be the same action kind. The channel-stop pair has no fields of its
        // own, so it only passes the kind check.
        if (data instanceof ChannelStopData && target instanceof ChannelStopDef) {
            // nothing to do here
        }
        else if (data instanceof EmailSenderData && target instanceof EmailSenderDef) {
            EmailSenderData esData = (EmailSenderData) data;
            EmailSenderDef esDef = (EmailSenderDef) target;
            esDef.setHost(esData.getHost());
            esDef.setPort(esData.getPort());
            esDef.setUser(esData.getUser());
            esDef.setPassword(TwoWayPassword.createFromData(esData.getPassword()));
            esDef.setReceiver(esData.getReceiver());
            esDef.setSender(esData.getSender());
        }
        else if (data instanceof FileWriterData && target instanceof FileWriterDef) {
            FileWriterData fwData = (FileWriterData) data;
            FileWriterDef fwDef = (FileWriterDef) target;
            fwDef.setFilepath(fwData.getFilepath());
            fwDef.setEncoding(fwData.getEncoding());
            String fileType = fwData.getNewline();
            // The reverse of the label mapping. "Unix" gives "\n", "MacOS" gives "\r", and any
            // other label, including null, gives "\r\n". For example, "\r\n" becomes "Windows" and
            // then "\r\n" again.
            String newLine = "\r\n";
            if ("Unix" .equals(fileType)) {
                newLine = "\n";
            }
            if ("MacOS".equals(fileType)) {
                newLine = "\r";
            }
            fwDef.setNewline(newLine);
        }
        else if (data instanceof JavaActionData && target instanceof JavaActionDef) {
            JavaActionData jaData = (JavaActionData) data;
            JavaActionDef jaDef = (JavaActionDef) target;
            jaDef.setCode(jaData.getCode());
            // The imports are copied so that later changes to the data's list do not reach the
            // definition.
            List<String> targetImports = new ArrayList<>(jaData.getImports());
            jaDef.setImports(targetImports);
        }
        else if (data instanceof LogWriterData && target instanceof LogWriterDef) {
            LogWriterData lwData = (LogWriterData) data;
            LogWriterDef lwDef = (LogWriterDef) target;
            lwDef.setLogLevel(lwData.getLogLevel());
            lwDef.setLoggerName(lwData.getLoggerName());
        }
        else if (data instanceof SNMPSenderData && target instanceof SNMPSenderDef) {
            SNMPSenderData snmpData = (SNMPSenderData) data;
            SNMPSenderDef snmpDef = (SNMPSenderDef) target;
            snmpDef.setHost(snmpData.getHost());
            snmpDef.setCommunity(snmpData.getCommunity());
            snmpDef.setSnmpOid(snmpData.getSnmpOid());
        }
        else if (data instanceof SystemEventWriterData && target instanceof SystemEventWriterDef) {
            ((SystemEventWriterDef) target).setEventType(((SystemEventWriterData) data).getEventType());
        }
        else {
            throw new ConfigurationException("cannot overwrite " +
                    target.getClass().getSimpleName() + " with " +
                    data.getClass().getSimpleName());
        }
    }


    /**
     * Builds a class name from the rule name, so "ThresholdRule" becomes
     * "ixvarex.alert.decl.ThresholdRuleDef". Class.forName loads and initialises that class. The
     * cast is unchecked, so it does not verify at runtime that the class implements RuleDef.
     */
    public Class<? extends RuleDef> getRuleDefForData(String ruleName) throws ConfigurationException {
        String defName = "ixvarex.alert.decl." + ruleName + "Def";
        try {
          return (Class<? extends RuleDef>) Class.forName(defName);
        }
        catch (ClassNotFoundException e) {
            throw new ConfigurationException("no class found for type " + ruleName);
        }
    }


    /**
     * Same scheme in the actions package. For example, "EmailSender" resolves to
     * "ixvarex.alert.decl.actions.EmailSenderDef", and an unknown name becomes a
     * ConfigurationException.
     */
    public Class<? extends ActionDef> getActionDefForData(String actionName) throws ConfigurationException {
        String defName = "ixvarex.alert.decl.actions." + actionName + "Def";
        try {
            return (Class<? extends ActionDef>) Class.forName(defName);
        }
        catch (ClassNotFoundException e) {
            throw new ConfigurationException("no class found for type " + actionName);
        }
    }


    /**
     * Null stays null. Otherwise a GregorianCalendar in the JVM's default time zone and locale is
     * created and set to the same instant as the date.
     */
    private static Calendar dateToCalendar(Date date) {
        if (date == null) {
            return null;
        }
        GregorianCalendar result = new GregorianCalendar();
        result.setTime(date);
        return result;
    }
}
