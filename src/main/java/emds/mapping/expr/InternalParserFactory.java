/*
 * Parses a small XPath-like expression language against the schema of a mapping's source document,
 * checking types while it builds expression trees. The factory takes its namespace bindings from
 * the source root element definition and hands out one stateful parser per rule. That parser runs
 * a recursive descent through or, and, equality, relational, additive, multiplicative and primary
 * levels, where a primary is a literal, a function call, a variable or a path. The static helpers
 * read axes, qualified names and path steps, resolving each step against element and attribute
 * definitions. Both name character classes are shared static state built on first use.
 */
package emds.mapping.expr;

import emds.epi.decl.exceptions.SyntaxException;
import emds.mapping.FunctionCatalog;
import emds.mapping.InternalFunction;
import emds.mapping.SubMapping;
import emds.mapping.script.VarAssignment;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.ContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.StackedNamespaceContext;
import emds.mapping.type.XMLElementDef;
import emds.util.CharacterClass;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.SourcePos;
import emds.util.type.ArgumentType;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * Holds the namespace bindings of the source root element, and every parser it creates layers its
 * own expression namespaces on top of them.
 */
public class InternalParserFactory implements ParserFactory {
    /**
     * Zulaessige Anfangszeichen eines Namens.
     *
     * @see CharacterClass#parseCharacterRange(String)
     */
    private static CharacterClass nameStartChars;

    /**
     * Digits, hyphen and dot plus every start character. It is assigned last in
     * initCharacterClasses, so a non-null value there means both classes are ready.
     */
    private static CharacterClass nameChars;

    /**
     * Bindings read from the source root definition in the constructor; every parser places them
     * under its expression namespaces.
     */
    private BasicNamespaceContext sourceNamespaces;

    /**
     * Builds the two character classes on first use and does nothing on later calls. If the range
     * syntax fails, the error is logged and both fields can stay null, so the next call tries
     * again.
     */
    private static void initCharacterClasses() {
        if (nameChars != null) {
            return;
        }
        try {
            // Letters and underscore are the only characters allowed to start a name.
            nameStartChars = CharacterClass.parseCharacterRange("A-Z_a-z");
            // The backslash makes the hyphen a literal character rather than a range marker, so
            // this class holds the digits, '-' and '.'.
            CharacterClass cc2 = CharacterClass.parseCharacterRange("0-9\\-.");
            // The start characters are merged into the second class, so any character that may
            // start a name may also continue it.
            cc2.or(nameStartChars);
            nameChars = cc2;
        }
        catch (SyntaxException e) {
            LogHelper.logError("Failed to initialize character classes for internal xpath parser", e);
        }
    }


    /**
     * Only the namespace context of the source type is kept; the element definitions each parser
     * needs come in through getParser.
     */
    public InternalParserFactory(RootElementDef sourceType) {
        sourceNamespaces = sourceType.getNamespaceContext();
    }

    /**
     * Erzeugt einen Parser fuer eine Regel.
     *
     * @param context             Kontext, in dem Variablen, die in Ausdruecken vorkommen, definiert werden koennen.
     * @param contextNodeType     Typ des Kontextknotens, in dem dieser Ausdruck ausgewertet wird.
     * @param typeOfCurrentSource Typ des aktuellen Quellknotens innerhalb der Regel.
     */
    @Override
    public InternalParser getParser(Map<String, Parameter> context, XMLElementDef contextNodeType,
                                    XMLElementDef typeOfCurrentSource) {
        // A fresh parser on each call, because a parser keeps the last parsed node type and its
        // own namespace stack between calls.
        return new InternalParser(context, contextNodeType, typeOfCurrentSource);
    }


    /**
     * Parser fuer einen XPath Ausdruck.
     *
     * Die Parser sind zustandsbehaftet, deshalb erzeugt ParserFactory.getParser jedesmal
     * einen neuen Parser.
     */
    class InternalParser implements ExpressionParser {
        /** Kontext, in dem Variablen, die in Ausdruecken vorkommen, definiert werden koennen. */
        private final Map<String, Parameter> variableContext;
        /** Typ des Kontextknotens */
        private final XMLElementDef contextNodeDef;
        /** Letzter verwendeter Kontextknoten */
        private XMLElementDef lastNodeDef;
        /** Typ des aktuellen Quellknotens ($currentSourceNode) */
        private final XMLElementDef typeOfCurrentSourceNode;

        /** Der aktuelle Namensraumkontext. */
        private StackedNamespaceContext namespaces;


        /**
         * lastNodeDef starts at the context node type, so getLastParsedNodeDef returns that type
         * until parseChildNodeExpr has run. An empty expression namespace context is installed so
         * that namespaces is never null before setExpressionNamespaces is called.
         */
        InternalParser(Map<String, Parameter> context, XMLElementDef contextNodeDef, XMLElementDef typeOfCurrentSourceNode) {
            variableContext = context;
            this.contextNodeDef = contextNodeDef;
            lastNodeDef = contextNodeDef;
            this.typeOfCurrentSourceNode = typeOfCurrentSourceNode;
            setExpressionNamespaces(new BasicNamespaceContext());
        }


        @Override
        public void setExpressionNamespaces(BasicNamespaceContext context) {
            // Each call replaces the whole stack rather than pushing onto the previous one, so
            // only the latest expression namespaces combine with the source namespaces.
            namespaces = new StackedNamespaceContext(sourceNamespaces, context);
        }


        /**
         * Parst ein Statement.
         *
         * Ein Statement ist eine Zuweisung eines Ausdrucks an eine Variable: $name = Ausdruck.
         *
         * @param expressionText Zeichenkette, die geparst werden soll.
         */
        @Override
        public SubMapping parseStatement(String expressionText) throws SyntaxException {
            SourcePos sourcePos = new SourcePos(expressionText, 1);

            sourcePos.skipSpace();
            // The target must be a variable already defined in the rule's context; an unknown name
            // fails here, before the right-hand side is read.
            VariableReference var = parseVarRef(sourcePos);
            sourcePos.expect('=', " expected = in assignment to variable " + var.toString());
            // The right-hand side is parsed at the top (or) level, so it may be any expression,
            // including a boolean one.
            Expression expr = parseOrExpression(sourcePos);
            SubMapping assignment = new VarAssignment(var, expr);
            return assignment;
        }


        /**
         * Parst einen Ausdruck.
         *
         * Dabei wird der Typ des Ausdrucks ermittelt.
         *
         * @param expressionText Zeichenkette, die geparst werden soll.
         * @return der geparste Ausdruck.
         */
        @Override
        public Expression parse(String expressionText) throws SyntaxException {
            SourcePos sourcePos = new SourcePos(expressionText, 1);

            sourcePos.skipSpace();
            Expression res = parseOrExpression(sourcePos);

            // Text left after a complete expression is rejected. For example, "a = b = c" parses
            // "a = b" and stops at the second '=', because equality does not chain, so the error
            // is raised here.
            if (!sourcePos.atEnd()) {
                throw new SyntaxException(LocalizedStringRepository.get("exception.unknown_token_at_{0}",
                                                                        new Object[]{sourcePos}));
            }
            return res;
        }


        /**
         * Parst einen OR Ausdruck.
         *
         * @return der geparste Ausdruck.
         */
        private Expression parseOrExpression(SourcePos sourcePos) throws SyntaxException {
            // Right-recursive: "a or b or c" becomes Logical(a, Logical(b, c)). The left operand
            // is type-checked as soon as "or" is seen, before the right side is parsed.
            Expression left = parseAndExpression(sourcePos);
            Expression right = null;

            if (sourcePos.readKeyword("or")) {
                if (left.getType() != SimpleTypes.BOOLEAN) {
                    throw new SyntaxException(LocalizedStringRepository.
                            get("exception.expected_boolean_expression_at_{0}",
                                new Object[]{sourcePos}));
                }
                right = parseOrExpression(sourcePos);
            }
            if (right != null) {
                // The right operand may itself be a LogicalExpression from the recursion, which
                // passes this check because both of its sides were checked as boolean.
                if (right.getType() != SimpleTypes.BOOLEAN) {
                    throw new SyntaxException(LocalizedStringRepository.
                            get("exception.expected_boolean_expression_at_{0}",
                                new Object[]{sourcePos}));
                }
                // The flag false selects OR; parseAndExpression passes true for AND.
                return new LogicalExpression(left, false, right);
            } else {
                return left;
            }
        }


        /**
         * Parst einen AND Ausdruck.
         *
         * @return der geparste Ausdruck.
         */
        private Expression parseAndExpression(SourcePos sourcePos) throws SyntaxException {
            // Same right-recursive shape as the or level, one precedence step tighter, so "a or b
            // and c" groups as a or (b and c).
            Expression left = parseEqualityExpression(sourcePos);
            Expression right = null;

            if (sourcePos.readKeyword("and")) {
                if (left.getType() != SimpleTypes.BOOLEAN) {
                    throw new SyntaxException(LocalizedStringRepository
                            .get("exception.expected_boolean_expression_at_{0}",
                                new Object[]{sourcePos}));
                }
                right = parseAndExpression(sourcePos);
            }
            if (right != null) {
                if (right.getType() != SimpleTypes.BOOLEAN) {
                    throw new SyntaxException(LocalizedStringRepository.
                            get("exception.expected_boolean_expression_at_{0}",
                                new Object[]{sourcePos}));
                }
                // The flag true selects AND.
                return new LogicalExpression(left, true, right);
            } else {
                return left;
            }
        }


        /**
         * Parst einen Gleichheitausdruck.
         *
         * @return der geparste Ausdruck.
         */
        private Expression parseEqualityExpression(SourcePos sourcePos) throws SyntaxException {
            // At most one comparison operator is read, so equality does not chain. The operands
            // come from the relational level, which means "a < b = c" compares the result of a < b
            // with c.
            Expression left = parseRelationalExpression(sourcePos);
            boolean isNot = false;
            Expression right = null;

            // After "=" has been consumed, a second '=' means the input was "==", and that
            // spelling is reported. "!=" does not match here because it starts with '!'.
            if (sourcePos.readKey("=")) {
                if (sourcePos.at('=')) {
                    sourcePos.syntaxError("test equality with = not with ==");
                }
                isNot = false;
                right = parseRelationalExpression(sourcePos);
            } else if (sourcePos.readKey("!=")) {
                isNot = true;
                right = parseRelationalExpression(sourcePos);
            }

            if (right != null) {
                // Equality accepts any pair of operand types that share a common base type, not
                // only numbers; a null base type means the two types cannot be compared.
                ArgumentType baseType = BinaryExpression.getCommonBaseType(left, right);
                if (baseType == null) {
                    sourcePos.syntaxError("cannot compare {0} with {1}", left.getType(), right.getType());
                }
                return new EqualityExpression(left, isNot, right);
            } else {
                return left;
            }
        }


        /**
         * Parst einen Vergleichsausdruck.
         *
         * @return der geparste Ausdruck.
         */
        private Expression parseRelationalExpression(SourcePos sourcePos) throws SyntaxException {
            // As with equality, only one relational operator is read. The operator variable only
            // matters when right is set, and every branch that sets right also sets it.
            Expression left = parseAdditiveExpression(sourcePos);
            RelationalExpression.Operator operator = RelationalExpression.Operator.greater;
            Expression right = null;

            // Laengere Operatoren zuerst pruefen, damit "<=" nicht als "<" gelesen wird.
            if (sourcePos.readKey("<=")) {
                right = parseAdditiveExpression(sourcePos);
                operator = RelationalExpression.Operator.lowerOrEqual;
            } else if (sourcePos.readKey("<")) {
                right = parseAdditiveExpression(sourcePos);
                operator = RelationalExpression.Operator.lower;
            } else if (sourcePos.readKey(">=")) {
                right = parseAdditiveExpression(sourcePos);
                operator = RelationalExpression.Operator.greaterOrEqual;
            } else if (sourcePos.readKey(">")) {
                right = parseAdditiveExpression(sourcePos);
                operator = RelationalExpression.Operator.greater;
            }

            if (right != null) {
                ArgumentType baseType = BinaryExpression.getCommonBaseType(left, right);
                // Both operands must share a base type below DECIMAL. Comparing two strings, for
                // example, yields a non-null base type that is not numeric, and is reported.
                if (baseType != null && baseType.isSubtype(SimpleTypes.DECIMAL)) {
                    // The common base type is passed along with the operands, so the comparison is
                    // evaluated in the numeric type both sides share.
                    return new RelationalExpression((SimpleType)baseType, left, operator, right);
                }
                sourcePos.syntaxError("expected numeric expressions");
            }
            return left;
        }


        /**
         * Parst einen Additionsausdruck.
         *
         * @return der geparste Ausdruck.
         */
        private Expression parseAdditiveExpression(SourcePos sourcePos) throws SyntaxException {
            // Left-associative loop: "1 - 2 - 3" builds ((1 - 2) - 3), with the tree built so far
            // becoming the left operand of the next step.
            Expression left = parseMultiplicativeExpression(sourcePos);
            String op;
            while ((op = sourcePos.readKey("+", "-")) != null) {
                Expression right = parseMultiplicativeExpression(sourcePos);
                // The key read is "+" or "-", so its first character is the operator itself.
                char operator = op.charAt(0);
                ArgumentType baseType = BinaryExpression.getCommonBaseType(left, right);
                // Each step checks its own pair of operands, so a string anywhere in a chain such
                // as 1 + 2 + 'x' is caught at the step where it appears.
                if (baseType == null || !baseType.isSubtype(SimpleTypes.DECIMAL))
                {
                    sourcePos.syntaxError("expected numeric expressions");
                }
                left = new BinaryExpression((SimpleType)baseType, left, operator, right);
            }
            return left;
        }


        /**
         * Parst einen Multiplikationsausdruck.
         *
         * @return der geparste Ausdruck.
         */
        private Expression parseMultiplicativeExpression(SourcePos sourcePos) throws SyntaxException {
            Expression left = parsePrimaryExpression(sourcePos);
            String op;
            // Same loop as the additive level. "div" and "mod" are keywords for division and
            // remainder, and are mapped to '/' and '%' because BinaryExpression takes a single
            // operator character.
            while ((op = sourcePos.readKey("*", "div", "mod")) != null) {
                Expression right = parsePrimaryExpression(sourcePos);
                char operator = '*';
                if (op.equals("div")) {
                    operator = '/';
                }
                if (op.equals("mod")) {
                    operator = '%';
                }
                ArgumentType baseType = BinaryExpression.getCommonBaseType(left, right);
                if (baseType == null || !baseType.isSubtype(SimpleTypes.DECIMAL))
                {
                    sourcePos.syntaxError("expected numeric expressions");
                }
                left = new BinaryExpression((SimpleType)baseType, left, operator, right);
            }
            return left;
        }


        /**
         * Parst die Variablenreferenz an Position sourcePos.pos.
         */
        private VariableReference parseVarRef(SourcePos sourcePos) throws SyntaxException {
            // Requires the '$' sign, then reads the bare variable name after it.
            sourcePos.expect1('$');
            String varname = sourcePos.readName();
            // Variables are resolved while parsing, so a reference to a name missing from the
            // rule's context fails at once and carries its position.
            Parameter var = variableContext.get(varname);
            if (var == null) {
                throw new SyntaxException(LocalizedStringRepository.
                        get("exception.unknown_variable_${0}_at_{1}", new Object[]{varname, sourcePos}));
            }
            return new VariableReference(var);
        }


        /**
         * Parst primaere Ausdruecke an Position sourcePos.pos.
         */
        private Expression parsePrimaryExpression(SourcePos sourcePos) throws SyntaxException {
            // Literals are tried first so that true and false become boolean constants and not
            // path steps. Function calls come before paths because both start with a name; only a
            // following '(' tells them apart.
            Expression expr = parseLiteral(sourcePos);
            if (expr != null) {
                return expr;
            }
            expr = parseFunctionCall(sourcePos);
            if (expr != null) {
                return expr;
            }
            AbstractNodeExpression contextNodeExpr = null;
            // Paths are resolved against the rule's context node unless "$currentSourceNode/"
            // switches the base below.
            XMLElementDef contextDef = contextNodeDef;

            if (sourcePos.at('$')) {
                sourcePos.skip1();
                String varname = sourcePos.readName();

                // Any other variable is returned as a plain reference; a path written after it is
                // not part of this primary.
                if (!varname.equals("currentSourceNode")) {
                    Parameter var = variableContext.get(varname);
                    if (var == null) {
                        throw new SyntaxException(LocalizedStringRepository.
                                get("exception.unknown_variable_${0}_at_{1}", new Object[]{varname, sourcePos}));
                    }
                    return new VariableReference(var);
                } else {
                    // $currentSourceNode is usable only as the start of a path such as
                    // "$currentSourceNode/@id". The '/' is consumed, and the rest is resolved
                    // against the current source node's type with a CurrentSourceNodeExpression as
                    // base.
                    if (!sourcePos.at('/')) {
                        throw new SyntaxException(LocalizedStringRepository.
                                get("exception.expected_a_relative_path_after_$currentsourcenode_at_{0}",
                                        new Object[]{sourcePos}));
                    }
                    sourcePos.readCharToken();
                    contextDef = typeOfCurrentSourceNode;
                    contextNodeExpr = CurrentSourceNodeExpression.getInstance();
                }
            }

            // Unprefixed element names in the path take the default namespace of the stacked
            // context, which combines source and expression bindings.
            String defaultNamespace = namespaces.getDefaultNamespace();
            PathExpression pathExpression = parsePathExpression(sourcePos, namespaces, defaultNamespace,
                                                                contextDef, contextNodeExpr);
            if (pathExpression != null) {
                expr = new InternalPathExpression(pathExpression);
                return expr;
            }
            // Reached when no literal, function, variable or path step starts here, for example
            // when the input begins with '(' or ends right after an operator.
            throw new SyntaxException(LocalizedStringRepository.
                    get("exception.expected_expression_at_{0}", new Object[]{sourcePos}));
        }



        /**
         * Parst einen Pfadausdruck fuer Unterknoten.
         */
        @Override
        public AbstractNodeExpression parseChildNodeExpr(String expressionText) throws SyntaxException {
            // Accepts child steps only, for example "a/b", and builds nested ChildNodeExpressions
            // with the first step innermost: Child(Child(null, a), b). lastNodeDef is reset to the
            // context type first, then advanced after each resolved step, so after a successful
            // call it holds the type of the final step.
            SourcePos sourcePos = new SourcePos(expressionText, 1);

            String defaultNamespace = namespaces.getDefaultNamespace();
            AbstractNodeExpression contextExpr = null;
            lastNodeDef = contextNodeDef;
            boolean atEnd = false;

            while (!atEnd) {
                // readAxis returns "child" for a plain name, so "a" and "child::a" are both
                // accepted, while "@x" or "parent::x" give an axis that is reported below.
                String achse = readAxis(sourcePos);
                if (achse == null) {
                    sourcePos.syntaxError("expected path step");
                }
                if (!achse.equals("child")) {
                    sourcePos.syntaxError("expected child axis, found " + achse);
                }
                QName nodeName = parseQName(sourcePos, namespaces, defaultNamespace);
                // Each step is looked up among the children of the type resolved by the previous
                // step.
                XMLElementDef childElementDef = lastNodeDef.lookupChildDef(nodeName);
                if (childElementDef == null) {
                    throw new SyntaxException(LocalizedStringRepository.
                            get("exception.unknown_child_{0}:{1}",
                                new Object[]{nodeName.getPrefix(), nodeName.getLocalPart()}));
                }
                // A '/' means another step follows; otherwise this step is the last and the loop
                // ends after it has been added.
                if (sourcePos.at('/')) {
                    sourcePos.readCharToken();
                } else {
                    atEnd = true;
                }
                contextExpr = new ChildNodeExpression(contextExpr, childElementDef);
                lastNodeDef = childElementDef;
            }
            return contextExpr;
        }


        /**
         * Liefert den zuletzt in parseChildNodeExpr geparsten Knoten.
         */
        @Override
        public XMLElementDef getLastParsedNodeDef() {
            // Meaningful after parseChildNodeExpr; before any such call it is the context node
            // type set by the constructor.
            return lastNodeDef;
        }


        /**
         * Parst einen Funktionsaufruf an Position sourcePos.pos
         *
         * @return MethodCall oder null, wenn an der Position kein Funktionsaufruf steht.
         */
        private MethodCall parseFunctionCall(SourcePos sourcePos) throws SyntaxException {
            // Looks ahead on a copy of the position and commits to it only when a '(' follows the
            // name. Otherwise the original position is left untouched, so the caller can parse the
            // same name as a path step.
            if (!sourcePos.atName()) {
                return null;
            }
            SourcePos sourcePos2 = sourcePos.copy();

            String name = sourcePos2.readName('-');
            // A single colon makes a prefixed function name such as "p:f". A double colon starts
            // an axis step such as "child::x", so null hands it back to path parsing.
            if (sourcePos2.at(':')) {
                sourcePos2.skip1();
                if (sourcePos2.at(':')) {
                    return null;
                }
                sourcePos2.skipSpace();
                String localPart = sourcePos2.readName();
                name = name + ':' + localPart;
            }
            if (!sourcePos2.at('(')) {
                return null;
            }
            // Commits the lookahead, then consumes the '('.
            sourcePos.copyFrom(sourcePos2);
            sourcePos.readCharToken();

            // The prefixed or plain name is looked up in the function catalog exactly as written;
            // an unknown name is reported.
            InternalFunction func = FunctionCatalog.lookupMethod(name);
            if (func == null) {
                sourcePos.syntaxError("unknown function " + name);
            }
            MethodCall result = new MethodCall(func);
            int argCount = func.getParameterCount();

            int argpos = 0;

            // Reads arguments until ')'. A comma is required before every argument except the
            // first, and each argument is a full or-level expression. For "f(1, 2)" argpos ends at
            // 2; for "f()" the loop never runs and argpos stays 0.
            while (!sourcePos.at(')')) {
                if (argpos > 0) {
                    sourcePos.expect(',', "expected comma");
                }
                Expression argExpr = parseOrExpression(sourcePos);
                result.addArgument(argpos++, argExpr);
            }
            sourcePos.expect(')', "expected closing parenthesis");

            // Only the number of arguments is checked here, after all have been read. A function
            // with two parameters called with three reports the name and the count 2.
            if (argpos != argCount) {
                sourcePos.syntaxError("function {0} has {1} arguments", name, argCount);
            }
            return result;
        }

    }


    /**
     * Parsed eine Konstante in Positon sourcePos.pos.
     *
     * Konstanten koennen Zahlen, Zeichenketten und boolesche Werte sein.
     *
     * @param sourcePos SourcePos, in dem geparsed werden soll.
     * @return LiteralExpression mit dem parsed Wert oder null.
     */
    public static LiteralExpression parseLiteral(SourcePos sourcePos) throws SyntaxException {
        // Tries, in order, a number, a double-quoted string, a single-quoted string and the
        // keywords true and false. The first that matches becomes the literal's value, and null
        // means no constant starts at this position.
        Object value = sourcePos.readNumber();

        if (value == null) {
            // The second argument is the message used for an invalid string literal.
            value = sourcePos.readString('"', "invalid string literal");
        }
        if (value == null) {
            value = sourcePos.readString('\'', "invalid string literal");
        }
        if (value == null) {
            if (sourcePos.readKeyword("true")) {
                value = Boolean.TRUE;
            } else if (sourcePos.readKeyword("false")) {
                value = Boolean.FALSE;
            }
        }
        if (value != null) {
            return new LiteralExpression(value);
        }
        return null;
    }


    /**
     * Validates XML name.
     *
     * The name must not be empty, must not contain spaces and must consist
     * of valid name characters only.
     *
     * @param varname the name to check
     * @throws emds.epi.decl.exceptions.SyntaxException if the name is invalid
     */
    public static void validateXMLName(String varname) throws SyntaxException {
        // Null and empty names are rejected before any parsing, so the reader below never sees
        // empty input.
        if (varname == null || varname.length() == 0) {
            throw new SyntaxException(LocalizedStringRepository.get("exception.name_must_not_be_empty"));
        }
        // Spaces are checked on their own so that they get a specific message instead of the
        // general invalid-character one.
        if (varname.contains(" ")) {
            throw new SyntaxException(LocalizedStringRepository.get("exception.name_must_not_contain_spaces"));
        }
        // The name is read with the start and continuation classes, and anything left unread means
        // an invalid character. For example "a.b-1" is read whole and passes, while "a/b" stops at
        // '/' and fails.
        SourcePos sourcePos = new SourcePos(varname, 1);

        initCharacterClasses();
        sourcePos.readName(nameStartChars, nameChars);
        if (!sourcePos.atEnd()) {
            throw new SyntaxException(LocalizedStringRepository.
                    get("exception.name_[{0}]_contains_invalid_character", new Object[]{varname}));
        }
    }


    /**
     * Parsed einen QName an Position sourcePos.pos unter Beachtung des Default-Namespaces unter der
     * angegeben Namespace Resolution.
     */
    private static QName parseQName(SourcePos sourcePos, NamespaceContext namespaces, String defaultNamespace)
            throws SyntaxException
    {
        // An unprefixed name with no default namespace keeps an empty URI and an empty prefix,
        // which is a name in no namespace.
        String uri = "";
        String prefix = "";

        initCharacterClasses();
        // The same character classes are used for the prefix and for the local part.
        String localNodeName = sourcePos.readName(nameStartChars, nameChars);
        if (sourcePos.at(':')) {
            sourcePos.skip1();
            prefix = localNodeName;
            uri = namespaces.getNamespaceURI(prefix);
            // NamespaceContext returns an empty URI for an unbound prefix, so "x:item" with no
            // binding for x fails here.
            if ("".equals(uri)) {
                throw new SyntaxException("namespace prefix not bound: " + prefix);
            }
            localNodeName = sourcePos.readName(nameStartChars, nameChars);
        } else {
            // Unprefixed element names take the default namespace, and the prefix bound to it is
            // looked up only for display. For example, with default namespace U, "item" becomes
            // QName(U, "item", the prefix bound to U).
            if (defaultNamespace != null && !defaultNamespace.equals("")) {
                uri = defaultNamespace;
                prefix = namespaces.getPrefix(uri);
            }
        }
        return new QName(uri, localNodeName, prefix);
    }


    /**
     * Liest die Pfadachse, die an Position sourcePos.pos beginnt.
     *
     * @param sourcePos SourcePos mit der Eingabe.
     * @return "attribute", "child", "parent" oder null.
     */
    private static String readAxis(SourcePos sourcePos) throws SyntaxException {
        // '@' is the short form of the attribute axis and is consumed here.
        if (sourcePos.at('@')) {
            sourcePos.readCharToken();
            return "attribute";
        }
        if (!sourcePos.atName()) {
            return null;
        }
        SourcePos sourcePos2 = sourcePos.copy();

        // An axis keyword counts only when "::" follows it. Because the reading happens on a copy,
        // input like "child/x" returns "child" with nothing consumed, so "child" is then read as
        // an element name.
        String achse = sourcePos2.readKeyword("attribute", "parent", "child");
        if (achse == null || !sourcePos2.readKey("::")) {
            return "child";
        }
        sourcePos.copyFrom(sourcePos2);
        return achse;
    }


    /**
     * Parst einen Pfadausdruck ab Position sourcePos.pos.
     *
     * @param sourcePos SourcePos mit der Eingabe.
     * @param namespaces Namensraumkontext zur Aufloesung von Praefixen.
     * @param defaultNamespace Default-Namensraum, wenn in einem Pfadelement kein Namensraum angegeben wurde.
     * @param contextNodeDef Typ des Kontextknotens.
     * @param nodeExpr Ausdruck fuer den Kontextknoten oder null.
     * @return PathExpression fuer das Attribut oder einfache Element im letzten Pfadschritt,
     *          oder null, wenn kein Pfadschritt gefunden wurde.
     */
    public static PathExpression parsePathExpression(SourcePos sourcePos,
                                                     NamespaceContext namespaces,
                                                     String defaultNamespace,
                                                     XMLElementDef contextNodeDef,
                                                     AbstractNodeExpression nodeExpr)
                                                             throws SyntaxException {
        // Returns null without consuming anything when no step starts here, which lets
        // parsePrimaryExpression report its own error.
        String achse = readAxis(sourcePos);
        if (achse == null) {
            return null;
        }
        // Walks steps left to right while moving contextNodeDef down or up the schema. An
        // attribute step or a simple child element ends the path and returns its expression. Any
        // steps written after that are left unread for the caller, so at the top level parse
        // rejects them as unknown tokens.
        while (achse != null) {
            QName nodeName;
            String displayNodeName;

            // Dieser Block ermoeglicht es nicht zu Namensraeumen gehoerende Attribute anzusprechen.
            if (achse.equals("attribute")) {
                // Attribute names are not namespace-resolved and the default namespace is not
                // applied, so "@id" always means an attribute with no namespace.
                displayNodeName = sourcePos.readName();
                nodeName = new QName(displayNodeName);
            } else {
                nodeName = parseQName(sourcePos, namespaces, defaultNamespace);
                // Fuer Fehlermeldungen...
                String prefix = nodeName.getPrefix();
                String localPart = nodeName.getLocalPart();
                if ( ! prefix.isEmpty()) {
                    displayNodeName = prefix + ':' + localPart;
                } else {
                    displayNodeName = localPart;
                }
            }
            if (achse.equals("parent")) {
                // A parent step at the very start of a path has no node expression yet, so a self
                // reference to the context node is used as its base.
                if (nodeExpr == null) {
                    QName selfName = contextNodeDef.getName();
                    nodeExpr = new SelfNodeExpression(selfName);
                }
                // The owner must be an element definition, and its name must match the one
                // written. For example, "parent::order" resolves only when the enclosing element
                // is named order; QName equality compares URI and local part.
                ContentDef parent = contextNodeDef.getOwner();
                if (!(parent instanceof XMLElementDef)) {
                    throw new SyntaxException(LocalizedStringRepository.
                            get("exception.unknown_parent_{0}", new Object[]{displayNodeName}));
                }
                contextNodeDef = (XMLElementDef) parent;
                QName contextName = contextNodeDef.getName();
                if ( ! contextName.equals(nodeName)) {
                    throw new SyntaxException(LocalizedStringRepository.
                            get("exception.unknown_parent_{0}", new Object[]{displayNodeName}));
                }
                nodeExpr = new ParentNodeExpression(nodeExpr, nodeName);
            } else if (achse.equals("attribute")) {
                // The attribute is looked up on the type reached so far, which is the context type
                // or the last complex child.
                AttributeDef attributeDef = contextNodeDef.lookupXMLAttributeDef(nodeName);
                if (attributeDef == null) {
                    throw new SyntaxException(LocalizedStringRepository.
                            get("exception.unknown_attribute_{0}", new Object[]{displayNodeName}));
                }
                // The attribute step ends the path; the expression is built on the node expression
                // for the elements walked so far.
                return attributeDef.getExpression(nodeExpr);

            } else if (achse.equals("child")) {
                XMLElementDef childElementDef = contextNodeDef.lookupChildDef(nodeName);
                if (childElementDef == null) {
                    throw new SyntaxException(LocalizedStringRepository.
                            get("exception.unknown_child_{0}", new Object[]{displayNodeName}));
                }
                // A simple element carries a value, so it ends the path just like an attribute.
                if (childElementDef.isSimple()) {
                    return childElementDef.getExpression(nodeExpr);
                } else {
                    contextNodeDef = childElementDef;
                    // This check runs only when assertions are enabled.
                    assert nodeName.equals(contextNodeDef.getName());
                    nodeExpr = new ChildNodeExpression(nodeExpr, childElementDef);
                }
            }
            // A '/' must be followed by another step, so a path like "a/" is reported here.
            if (sourcePos.at('/')) {
                sourcePos.readCharToken();
                achse = readAxis(sourcePos);
                if (achse == null) {
                    sourcePos.syntaxError("expected path step");
                }
            } else {
                achse = null;
            }
        }
        // Reached when the path ends on a complex element or a parent step, because such a path
        // selects no value.
        throw new SyntaxException(LocalizedStringRepository.
                get("exception.expected_attribute_as_last_step"));
    }


    /**
     * Parst einen Pfadausdruck fuer Unterknoten ab Position sourcePos.pos.
     *
     * @param sourcePos SourcePos mit der Eingabe.
     * @param namespaces Namensraumkontext zur Aufloesung von Praefixen.
     * @param defaultNamespace Default-Namensraum, wenn in einem Pfadelement kein Namensraum angegeben wurde.
     * @param contextDef Typ des Kontextknotens.
     * @return Simple NodePathExpression auf dem letzten gefundenen childdef.
     */
    public static SimpleNodePathExpression parseChildExpression(SourcePos sourcePos,
                                                                NamespaceContext namespaces,
                                                                String defaultNamespace,
                                                                BaseContentDef contextDef) throws SyntaxException {
        // Accepts child steps only. The final step becomes the target and the earlier steps form
        // its context: "a/b/c" gives a SimpleNodePathExpression for c over Child(Child(null, a),
        // b). For a single step the context stays null.
        AbstractNodeExpression contextExpr = null;

        while (true) {
            String achse = readAxis(sourcePos);
            if (achse == null) {
                sourcePos.syntaxError("expected path step");
            }
            if (!achse.equals("child")) {
                sourcePos.syntaxError("expected child axis, found " + achse);
            }
            QName nodeName = parseQName(sourcePos, namespaces, defaultNamespace);
            // contextDef begins as the given content definition and then becomes each intermediate
            // element's definition.
            XMLElementDef childElementDef = contextDef.lookupChildDef(nodeName);
            if (childElementDef == null) {
                throw new SyntaxException(LocalizedStringRepository.
                                    get("exception.unknown_child_{0}:{1}",
                                new Object[]{nodeName.getPrefix(), nodeName.getLocalPart()}));
            }
            // Only intermediate steps are wrapped in a ChildNodeExpression; the last one is passed
            // to SimpleNodePathExpression as a definition.
            if (sourcePos.at('/')) {
                sourcePos.readCharToken();
                contextExpr = new ChildNodeExpression(contextExpr, childElementDef);
                contextDef = childElementDef;
            } else {
                return new SimpleNodePathExpression(childElementDef, contextExpr);
            }
        }
    }


    /**
     * Parst einen Pfadausdruck fuer Unterknoten ab Position sourcePos.pos.
     *
     * @param sourcePos SourcePos mit der Eingabe.
     * @param namespaces Namensraumkontext zur Aufloesung von Praefixen.
     * @param defaultNamespace Default-Namensraum, wenn in einem Pfadelement kein Namensraum angegeben wurde.
     * @param contextDef Typ des Kontextknotens.
     * @return ChildNodeExpression auf dem letzten gefundenen child.
     */
    public static ChildNodeExpression parseChildNodeExpression(SourcePos sourcePos,
                                                               NamespaceContext namespaces,
                                                               String defaultNamespace,
                                                               BaseContentDef contextDef) throws SyntaxException {
        // Like parseChildExpression, except that the final step is wrapped too, so "a/b" returns
        // Child(Child(null, a), b). Unlike the parser's parseChildNodeExpr, it takes its context
        // type as an argument and does not touch lastNodeDef.
        ChildNodeExpression contextExpr = null;

        while (true) {
            String achse = readAxis(sourcePos);
            if (achse == null) {
                sourcePos.syntaxError("expected path step");
            }
            if (!achse.equals("child")) {
                sourcePos.syntaxError("expected child axis, found " + achse);
            }
            QName nodeName = parseQName(sourcePos, namespaces, defaultNamespace);
            // Each step is resolved under the definition reached by the previous step; the first
            // step uses the definition passed in.
            XMLElementDef childElementDef = contextDef.lookupChildDef(nodeName);
            if (childElementDef == null) {
                throw new SyntaxException(LocalizedStringRepository.
                        get("exception.unknown_child_{0}:{1}",
                                new Object[]{nodeName.getPrefix(), nodeName.getLocalPart()}));
            }

            contextExpr = new ChildNodeExpression(contextExpr, childElementDef);

            // Without a following '/', the chain that now includes this step is returned.
            if (sourcePos.at('/')) {
                sourcePos.readCharToken();
                contextDef = childElementDef;
            } else {
                return contextExpr;
            }
        }
    }
}
