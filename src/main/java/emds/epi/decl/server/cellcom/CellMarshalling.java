/*
 * Converts the engine's values to and from a binary form on DataOutputStream and DataInputStream:
 * variable containers, strings, enums, links, error objects with their nested contexts, byte
 * arrays and qualified names. Each writeX has a readX that must consume the same fields in the
 * same order, since the stream carries no field names and any mismatch shifts every later read.
 * Optional values start with a presence marker: a boolean, a kind byte or a -1 length. The error
 * structures also carry a version short, written as 0 and skipped on read, while end-of-operation
 * handlers go through Java object serialization into a standalone byte array.
 */
package emds.epi.decl.server.cellcom;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.Enums;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import javax.xml.namespace.QName;

public class CellMarshalling {
	/**
	 * Delegates to VariableContainerMarshalling; unMarshall must read back the same layout.
	 */
	public static void marshall(DataOutputStream out, VariableContainer vars) throws IOException {
		VariableContainerMarshalling.marshall(out, vars);
	}
	
	public static VariableContainer unMarshall(DataInputStream in) throws IOException {
		return(VariableContainerUnMarshalling.unMarshall(in));
	}

	
	/** Chars of one writeUTF piece of a long string: at most 3 bytes a char keep it within 65535 bytes. */
	private static final int UTF_PIECE = 65535/3;

	// A string too long for writeUTF goes as 2, its length and its pieces; any other as before.
	public static void writeString(DataOutputStream out, String data) throws IOException {
		// Counts bytes the way modified UTF-8 does: 1 for chars 1..0x7F, 2 for char 0 and up to
		// 0x7FF, and 3 otherwise, which matches what writeUTF would need.
		int utfLength = 0;
		for(int i=0; data!=null && i<data.length(); i++)
			utfLength += (data.charAt(i)>0 && data.charAt(i)<0x80) ? 1 : (data.charAt(i)<0x800) ? 2 : 3;
		// Kind byte: 0 for null with nothing after it, 1 for a single writeUTF (empty strings
		// included), and 2 for the pieced form.
		out.writeByte(data==null ? 0 : utfLength>65535 ? 2 : 1);
		if(data!=null && utfLength>65535) {
			// The length is in chars, not bytes, so the reader knows when to stop. For example,
			// 70000 ASCII chars give 70000 bytes, which is over the limit, so it writes 70000 and
			// then pieces of 21845, 21845, 21845 and 4465 chars.
			out.writeInt(data.length());
			for(int i=0; i<data.length(); i+=UTF_PIECE)
				out.writeUTF(data.substring(i, Math.min(data.length(), i+UTF_PIECE)));
		}
		else if(data!=null)
			out.writeUTF(data);
	}
	
	public static String readString(DataInputStream in) throws IOException {
		byte kind = in.readByte();
		if(kind==2) {
			int length = in.readInt();
			StringBuilder result = new StringBuilder();
			// Appends pieces until the char count written by writeString is reached; in the 70000
			// example that happens after the fourth piece.
			while(result.length()<length)
				result.append(in.readUTF());
			return(result.toString());
		}
		// Any non-zero kind other than 2 is read as one writeUTF string.
		if(kind!=0)
			return(in.readUTF());
		return(null);
	}

	
	public static void writeEnum(DataOutputStream out, Enum<?> value) throws IOException {
		// Only the simple class name and the ordinal are written, so the reader needs a mapping
		// keyed by simple name, and the constant order must match on both sides.
		out.writeUTF(value.getClass().getSimpleName());
		out.writeInt(value.ordinal());
	}
	
	public static Enum<?> readEnum(DataInputStream in, Map<String,Class> enumTypeMapping, Enum<?> defaultValue) throws IOException {
		String enumType = in.readUTF();
		int ordinal = in.readInt();
		// The ordinal is read even for an unknown type, which keeps the stream aligned for what
		// follows; a name missing from the mapping yields defaultValue.
		if(enumTypeMapping.containsKey(enumType))
			return(Enums.fromOrdinal(ordinal, enumTypeMapping.get(enumType)));
		return(defaultValue);
	}

	
	public static void writeOrchestraLink(DataOutputStream out, OrchestraLink link) throws IOException {
		if(link==null) {
			out.writeBoolean(false);
			return;
		}
		out.writeBoolean(true);
		// Only the URN is kept; readOrchestraLink rebuilds the link from it with createFromURN.
		out.writeUTF(link.getURN());
	}
	
	public static OrchestraLink readOrchestraLink(DataInputStream in) throws IOException {
		boolean available = in.readBoolean();
		if(available==false) {
			return(null);
		}
		try {
			return(OrchestraLink.createFromURN(in.readUTF()));
		} 
		catch(TechnicalException e) {
			// A TechnicalException from parsing the URN is printed and turned into an IOException,
			// so callers see only IO failures.
			e.printStackTrace();
			throw(new IOException("Failed to create orchestra link from urn"));
		}
	}

	
	public static void writeErrorObject(DataOutputStream out, ErrorObject data) throws IOException {
		out.writeBoolean(data!=null);
		
		if(data==null)
			return;
		
		// Read and ignored by readErrorObject, as in the nested context methods.
		out.writeShort(0); // version
		writeString(out, data.getErrorCode());
		writeString(out, data.getErrorMessage());
		// Each nested writer adds its own presence flag and version, so a null context costs one
		// byte.
		writeErrorContext(out, data.getErrorContext());
		writeScenarioContext(out, data.getScenarioContext());
	}
	
	public static ErrorObject readErrorObject(DataInputStream in) throws IOException {
		boolean isAvailable = in.readBoolean();
		
		if(!isAvailable) {
			return(null);
		}
		ErrorObject result = new ErrorObject();
		
		in.readShort(); // version
		result.setErrorCode(readString(in));
		result.setErrorMessage(readString(in));
		result.setErrorContext(readErrorContext(in));
		result.setScenarioContext(readScenarioContext(in));
		return(result);
	}
	
	public static void writeErrorContext(DataOutputStream out, ErrorContext data) throws IOException {
		out.writeBoolean(data!=null);
		if(data==null)
			return;
		
		out.writeShort(0); // version
		// Order is id, six strings, the line number, then the stack trace; readErrorContext must
		// follow exactly this order.
		out.writeLong(data.getID());
		writeString(out, data.getExceptionType());
		writeString(out, data.getErrorAction());
		writeString(out, data.getErrorMessage());
		writeString(out, data.getClassName());
		writeString(out, data.getMethod());
		writeString(out, data.getFileName());
		out.writeInt(data.getLine());
		writeString(out, data.getStackTrace());
	}
	
	public static ErrorContext readErrorContext(DataInputStream in) throws IOException {
		boolean isAvailable = in.readBoolean();
		if(!isAvailable) {
			return(null);
		}
		ErrorContext result = new ErrorContext();
		in.readShort(); // version
		
		result.setID(in.readLong());
		result.setExceptionType(readString(in));
		result.setErrorAction(readString(in));
		result.setErrorMessage(readString(in));
		result.setClassName(readString(in));
		result.setMethod(readString(in));
		result.setFileName(readString(in));
		result.setLine(in.readInt());
		result.setStackTrace(readString(in));
		
		return(result);
	}
	
	public static void writeScenarioContext(DataOutputStream out, ScenarioContext data) throws IOException {
		out.writeBoolean(data!=null);
		if(data==null)
			return;
		
		out.writeShort(0); // version
		
		// Processor and then initiator follow the three strings, and readScenarioContext restores
		// them in that order.
		writeString(out, data.getReference());
		writeString(out, data.getName());
		writeString(out, data.getDescription());
		writeElementContext(out, data.getProcessor());
		writeElementContext(out, data.getInitiator());
	}
	
	public static ScenarioContext readScenarioContext(DataInputStream in) throws IOException {
		boolean isAvailable = in.readBoolean();
		if(!isAvailable) {
			return(null);
		}
		ScenarioContext result = new ScenarioContext();
		in.readShort(); // version
		
		result.setReference(readString(in));
		result.setName(readString(in));
		result.setDescription(readString(in));
		result.setProcessor(readElementContext(in));
		result.setInitiator(readElementContext(in));
		return(result);
	}
	
	public static void writeElementContext(DataOutputStream out, ElementContext data) throws IOException {
		out.writeBoolean(data!=null);
		if(data==null)
			return;
		
		out.writeShort(0); // version
		// After the id and four strings, retry and max retries go last as ints.
		out.writeLong(data.getID());
		writeString(out, data.getReference());
		writeString(out, data.getName());
		writeString(out, data.getType());
		writeString(out, data.getSubType());
		out.writeInt(data.getRetry());
		out.writeInt(data.getMaxRetries());
	}
	
	public static ElementContext readElementContext(DataInputStream in) throws IOException {
		boolean isAvailable = in.readBoolean();
		if(!isAvailable) {
			return(null);
		}
		ElementContext result = new ElementContext();
		in.readShort(); // version
		result.setID(in.readLong());
		result.setReference(readString(in));
		result.setName(readString(in));
		result.setType(readString(in));
		result.setSubType(readString(in));
		result.setRetry(in.readInt());
		result.setMaxRetries(in.readInt());
		return(result);
	}
	
	public static void writeByteArray(DataOutputStream out, byte[] data) throws IOException {
		if(data==null) {
			// -1 marks null, which lets readByteArray tell null apart from an empty array; an
			// empty array writes length 0 and no bytes.
			out.writeInt(-1);
			return;
		}
		out.writeInt(data.length);
		out.write(data);
	}
	
	public static byte[] readByteArray(DataInputStream in) throws IOException {
		int size = in.readInt();
		// Any negative size reads as null.
		if(size<0)
			return(null);
		byte[] result = new byte[size];
		// readFully waits for all size bytes and throws EOFException if the stream ends first.
		in.readFully(result, 0, size);
		return(result);
	}
	
	// EndOfOperationHandler

	public static byte[] convertEndOfOperationHandler(EndOfOperationHandler handler) throws EpiBaseException {
		try {
			// The handler and everything it references must be Serializable; any failure becomes a
			// TechnicalException.
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			ObjectOutputStream oOut = new ObjectOutputStream(bOut);
						
			oOut.writeObject(handler);
			// Closing flushes the object stream's buffer into bOut; without it, toByteArray could
			// miss the tail.
			oOut.close();
			
			return(bOut.toByteArray());
		}
		catch(Exception e) {
			throw new TechnicalException("Failed to serialize handler", e, true);
		}
	}

	/**
	 * Expects an array made by convertEndOfOperationHandler.
	 */
	public static EndOfOperationHandler convertToEndOfOperationHandler(byte[] callbackInfo) throws EpiBaseException {
		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(callbackInfo);
			ObjectInputStream oIn = new ObjectInputStream(bIn);
						
			// Any failure, including a ClassCastException at the cast below, is wrapped in a
			// TechnicalException.
			Object result = oIn.readObject();
			oIn.close();
			
			return((EndOfOperationHandler)result);
		}
		catch(Exception e) {
			throw new TechnicalException("Failed to serialize handler", e, true);
		}
	}


	public static void writeQName(DataOutputStream out, QName data) throws IOException {
		// Stored as QName.toString text, "{namespace}local" or just local when there is no
		// namespace; the prefix is not part of that text, so it is not kept.
		writeString(out, (data!=null) ? data.toString() : null );
	}
	
	public static QName readQName(DataInputStream in) throws IOException {
		String result = readString(in);
		// QName.valueOf parses the same text form back; a null string gives a null QName.
		if(result!=null)
			return(QName.valueOf(result));
		return(null);
	}

	
	public static void writeEnumSimple(DataOutputStream out, Enum<?> enumValue) throws IOException {
		// Only the ordinal is written, so the reader must pass the same enum class, and the
		// constant order must match.
		out.writeInt(enumValue.ordinal());
	}
	
	public static <T extends Enum<T>> T readEnumSimple(DataInputStream in, Class<T> enumValue) throws IOException{
		return(Enums.fromOrdinal(in.readInt(), enumValue));
	}


	
}
