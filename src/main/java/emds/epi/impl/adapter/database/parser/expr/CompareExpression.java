/*
 * Compares two sub-expressions row by row when a condition is checked locally. evaluate works out
 * both sides and returns FALSE if either is null. On the first row with two non-null values it
 * picks a common DataType, stores it in castToType and reuses it for every later row. compare then
 * uses the values' own compareTo, a numeric comparison for that type, or a string comparison, and
 * the operator's opcode maps the sign of the result to a Boolean.
 */
package emds.epi.impl.adapter.database.parser.expr;

import emds.epi.impl.adapter.database.interpreter.optimize.Row;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Map;

public class CompareExpression extends BinaryExpression {
	private enum OPCODE { EQ,LT,LE,GT,GE,NE };
	private String 		operator;
	private OPCODE		opcode;
	/**
	 * Null until the first evaluate with two non-null sides, then fixed for this instance.
	 */
	private DataType 	castToType;

	/**
	 * Any operator string other than these six leaves opcode null.
	 */
	public CompareExpression(Expression lhs, String operator , Expression rhs)  {
		super(lhs,rhs);
		this.operator = operator;
		if( operator.equals("=")) {
			opcode = OPCODE.EQ;
		} else if( operator.equals("<=")) {
			opcode = OPCODE.LE;
		} else if( operator.equals("<")) {
			opcode = OPCODE.LT;
		} else if( operator.equals(">=")) {
			opcode = OPCODE.GE;
		} else if( operator.equals(">")) {
			opcode = OPCODE.GT;
		} else if( operator.equals("!=")) {
			opcode = OPCODE.NE;
		}
	}

	/**
	 * Java number classes that are not in the list, such as AtomicInteger, fall back to STRING.
	 */
	private DataType getTargetType(Number number) {
		if(number instanceof Long) {
			return DataType.LONG;
		}
		if(number instanceof Integer) {
			return DataType.INT;
		}

		if(number instanceof Short) {
			return DataType.SHORT;
		}
		if(number instanceof Byte) {
			return DataType.BYTE;
		}

		if(number instanceof Double) {
			return DataType.DOUBLE;
		}

		if(number instanceof Float) {
			return DataType.FLOAT;
		}

		if(number instanceof BigInteger) {
			return DataType.BIGINT;
		}

		if(number instanceof BigDecimal) {
			return DataType.BIGDECIMAL;
		}

		return DataType.STRING;
	}


	/**
	 * finds the target conversion type for
	 * @param lhs
	 * @param rhs
	 */
	private DataType computTargetType(Object lhs,Object rhs) {
		// Values of the same class use their own compareTo when they are Comparable; otherwise
		// they are compared as strings.
		if( lhs.getClass().equals(rhs.getClass())) {
			if( lhs instanceof Comparable) {
				return DataType.NOCONVERT;
			}
			return  DataType.STRING;
		}
		// The wider type is the one later in the DataType order: Integer against Double gives INT
		// (3) against DOUBLE (7), so DOUBLE; Long against Float gives FLOAT.
		if( lhs instanceof Number && rhs instanceof Number) {
			DataType lhsType = getTargetType((Number)lhs);
			DataType rhsType = getTargetType((Number)rhs);
			if( lhsType.ordinal() > rhsType.ordinal()) {
				return lhsType;
			}
			return rhsType;
		}
		return DataType.STRING;
	}


	public String getOperator() {
		return operator;
	}

	@Override
	public String toString() {
		return lhs+" "+operator+" "+rhs;
	}

	/**
	 * A Double goes through BigDecimal.valueOf, which uses the double's shortest decimal string;
	 * other numbers go through longValue, so fractional parts of other types are dropped.
	 */
	private BigDecimal convertToBigDecimal(Number value) {
		if( value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if( value instanceof Double || value instanceof Float) {
			return BigDecimal.valueOf(value.doubleValue());
		}
		return BigDecimal.valueOf(value.longValue());
	}

	/**
	 * Each side is turned into castToType before comparing, so with LONG the values 2.9 and 2 both
	 * become 2 and compare equal.
	 */
	private int compareNumber(Number lhsVal, Number rhsVal) {
		long lData;
		long rData;

		switch(castToType) {
		case BYTE:
			return lhsVal.byteValue() - rhsVal.byteValue();
		case SHORT:
			return lhsVal.shortValue() - rhsVal.shortValue();
		case INT:
			return lhsVal.intValue() - rhsVal.intValue();
		case LONG:
			 // LONG, FLOAT and DOUBLE compare with < and > and return only -1, 0 or 1.
			 lData = lhsVal.longValue();
			 rData = rhsVal.longValue();
			if( lData < rData) {
				return -1;
			}
			if( lData > rData) {
				return 1;
			}
			return 0;
		case FLOAT:
			 float fData = lhsVal.floatValue();
			 float fData1 = rhsVal.floatValue();
			if( fData < fData1) {
				return -1;
			}
			if( fData > fData1) {
				return 1;
			}
			return 0;
		case DOUBLE:
			double dData = lhsVal.doubleValue();
			double dData1 = rhsVal.doubleValue();
			if( dData < dData1) {
				return -1;
			}
			if( dData > dData1) {
				return 1;
			}
			return 0;
		case BIGINT:
			BigInteger bigLdata = lhsVal instanceof BigInteger ? (BigInteger)lhsVal : BigInteger.valueOf(lhsVal.longValue());
			BigInteger bigDdata = rhsVal instanceof BigInteger ? (BigInteger)rhsVal : BigInteger.valueOf(rhsVal.longValue());
			return bigLdata.compareTo(bigDdata);
		case BIGDECIMAL:
			BigDecimal lData1 = convertToBigDecimal(lhsVal);
			BigDecimal rData1 = convertToBigDecimal(rhsVal);
			return lData1.compareTo(rData1);
		default:
			return compareByString(lhsVal,rhsVal);
		}
	}

	/**
	 * The comparison is by character, so "10" sorts before "9".
	 */
	private int compareByString(Object lhsVal,Object rhsVal) {
		String lhsData = lhsVal instanceof String ? (String)lhsVal : lhsVal.toString();
		String rhsData = rhsVal instanceof String ? (String)rhsVal : rhsVal.toString();
		return lhsData.compareTo(rhsData);
	}

	private int compare(Object lhsVal,Object rhsVal) {
		if( castToType == DataType.NOCONVERT) {
			// NOCONVERT is only chosen when both sides have the same Comparable class.
			return ((Comparable)lhsVal).compareTo(rhsVal);
		}
		if( castToType.isNumber() ) {
			return compareNumber((Number)lhsVal,(Number)rhsVal);
		}
		return compareByString(lhsVal,rhsVal);
	}

	@Override
	public Object evaluate(Row row, Map<String,Integer> posMap, Object[] params) throws SQLException {
		Object lhsVal 	= lhs.evaluate(row, posMap, params);
		Object rhsVal 	= rhs.evaluate(row, posMap, params);
		// A null on either side yields FALSE for every operator, including "!=".
		if( lhsVal == null || rhsVal == null ) {
			return Boolean.FALSE;
		}
		// Later rows reuse this type even if their values have other classes.
		if( castToType == null ) {
			castToType = computTargetType(lhsVal,rhsVal);
		}

		int cmpVal = compare(lhsVal,rhsVal);
		// The sign of cmpVal is the same for every operator; only the test on it changes.
		switch (opcode) {
		 case EQ:
			 return cmpVal == 0;
		 case LT:
			 return cmpVal < 0;
		 case LE:
			 return cmpVal <= 0;
		 case GT:
			 return cmpVal > 0;
		 case GE:
			 return cmpVal >= 0;
		 case NE:
			 return cmpVal != 0;
		 // Reached only when opcode is null.
		 default:	// compare by equality
			 return lhsVal.equals(rhsVal);
		}
	}
}
