/*
 * Runs the select analyzer on a fixed statement with two "?" placeholders from a main method. It
 * prints the parsed statement, its native where part and its local expression, with one bound
 * position marked as excluded.
 */
package emds.epi.impl.adapter.database.parser;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.parser.expr.BoundValue;
import emds.epi.impl.adapter.database.parser.expr.ParsedSelectStatement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class SelectParserTest {

    public static void main(String[] args) throws ParseException, EpiBaseException, IOException {
		String test = "select dent,parent,name,value,directparent from childb where parent = ? and ? = directparent";
		ByteArrayInputStream bIn = new ByteArrayInputStream(test.getBytes());
		SelectAnalyzerV2 anaylzer = new SelectAnalyzerV2(new StreamProvider(bIn));
		ParsedSelectStatement expr = anaylzer.parse();

		System.out.println(expr);
		// Positions in this set are the ones that BoundValue.isNative reports as not native.
		Set<Integer> exSet = new HashSet<>();
		exSet.add(1);
		System.out.println( expr.getNativeWherePart(exSet) );
		System.out.println( expr.getLocalExpression(exSet) );
		// The lookup is made by the name "a", which does not occur in the test statement.
		BoundValue valBnl = expr.getBoundParameter(("a"));
		System.out.println( valBnl);
	}
}
