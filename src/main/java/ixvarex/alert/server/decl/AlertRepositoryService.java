package ixvarex.alert.server.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import ixvarex.alert.decl.ExpressionDef;
import ixvarex.alert.decl.FunctionDef;
import ixvarex.alert.decl.RuleDef;
import ixvarex.alert.decl.VariableDecl;
import ixvarex.alert.decl.actions.ActionDef;

/**
 * Repository of rules, actions, functions and domino monitor as far as 
 * they are imported from scenario files;
 */
public interface AlertRepositoryService extends Service {

    /**
     * Constant name of this service; it equals the interface's simple name, like the other service
     * constants in this package.
     */
    static final String NAME = "AlertRepositoryService";
 
    /**
     * creates a new rule ident;
     * 
     * @param seed name of the rule as a seed for the Id;
     * @return the new id;
     * @throws EpiBaseException any error;
     */
    String newRuleIdent(String seed) throws EpiBaseException;
    
    /**
     * list of rules in the repository;
     * 
     * @return list of rules;
     */
    List<RuleDef> getRules();
    
    /**
     * adds a new Rule definition to repository;
     * 
     * @param ruleDef rule definition;
     * @return the new id of rule;
     * @throws EpiBaseException any error;
     */
    int addRule(RuleDef ruleDef)throws EpiBaseException;
    
    /**
     * removes the rule from the repository;
     * 
     * @param ruleDef definition of the rule to be removed;
     */
    void removeRule(RuleDef ruleDef);
    
    /**
     * returns rule with the given identifier;
     * @param ruleIdent identifier;
     * @return rule needed;
     */
    RuleDef getRule(String ruleIdent);
    
    
    
    /**
     * returns true, if the id is a unique action id; 
     * @param currentId id to test;
     * @return true, if it is unused for an action;
     */
    boolean isUniqueActionId(String currentId);
    
    /**
     * actions defined in the repository;
     * @return collection of action definitions;
     */
    Collection<ActionDef> getActions();

    /**
     * returns the action definition with the given ident;
     * @param actionId identifier for the action;
     * @return action definition;
     */
    ActionDef getAction(String actionId);

    /**
     * adds the action defined to the repository;
     * @param def action definition;
     * @throws EpiBaseException any error;
     */
    void addActionDef(ActionDef def) throws EpiBaseException;
    
    /**
     * removes the actionDef from the repository;
     * 
     * @param actionDef action to remove;
     * @throws EpiBaseException any error;
     */
	void removeActionDef(ActionDef actionDef) throws EpiBaseException;

	/**
	 * returns a function with the given name;
	 * @param name full qualified name of the function;
	 * @return function or null;
	 */
	FunctionDef getFunction(String name);

	/**
	 * builds a rule expression;
	 * @param enclosingRule related rule definition;
	 * @param node where to read data from;
	 * @return expression def;
	 * @throws EpiBaseException any error;
	 */
	ExpressionDef buildExpression(RuleDef enclosingRule, Element node) throws EpiBaseException;

	/**
	 * reloads all repository data;
	 * @throws EpiBaseException any error;
	 */
	void reload() throws EpiBaseException;

	/**
	 * saves all repository data;
	 */
	void saveAll() throws EpiBaseException;

	/**
	 * exports data to the given file;
	 * @param exportFile file to export to;
	 * @throws EpiBaseException write exceptions;
	 */
	void exportTo(File exportFile) throws EpiBaseException;

	/**
	 * return set of all referenced variables;
	 * @return variable declarations;
	 */
	Set<VariableDecl> getVariables();

}
