/*
 * Cell message sent under the ESB.ACKNOWLEDGE command. It tells the receiver whether handling
 * failed and carries the exception message and stack trace as text. saveTo and readFrom write and
 * read the flag, message and stack trace in the same order, and ignore the protocol version.
 */
package emds.epi.decl.server.cellcom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class  Acknowledgement extends CellMessageBase {

	public static final String COMMAND="ESB.ACKNOWLEDGE";
	private String stacktrace;
	private String message;
	private boolean hasException=false;
	
	public Acknowledgement() {
		super(COMMAND);
	}
	
	public Acknowledgement(Throwable e) {
		super(COMMAND);
		setThrowable(e);
	}

	/**
	 * Sets the failure flag and copies the throwable's message and frames. The throwable must not
	 * be null, because getMessage is called on it.
	 */
	public void setThrowable(Throwable e){
		this.hasException = true;
		this.stacktrace = prepareStackTrace(e);
		this.message =e.getMessage();
	}
	
	public boolean hasException() {
		return hasException;
	}
	
	public String getStacktrace() {
		return stacktrace;
	}
	
	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Writes one line per frame of this throwable only; frames of its causes are not included.
	 * Returns an empty string for null.
	 */
	private static String prepareStackTrace(Throwable e) {
		if(e == null){
			return "";
		}
		StackTraceElement[] stackElements = e.getStackTrace();
		
		StringBuilder buffer = new StringBuilder(10000);
		for (int i = 0; i < stackElements.length; i++) {
			buffer.append(stackElements[i]);
			buffer.append('\n');
		}
		return buffer.toString();
	}
	
	@Override
	public void saveTo(DataOutputStream out,int protocollVersion) throws IOException{
		// The field order must stay identical to readFrom, or the receiver will read the wrong
		// values.
		out.writeBoolean(hasException);
		CellMarshalling.writeString(out, this.message);
		CellMarshalling.writeString(out, this.stacktrace);
	}

	@Override
	public void readFrom(DataInputStream in,int protocollVersion) throws IOException{
		this.hasException = in.readBoolean();
		this.message = CellMarshalling.readString(in);
		this.stacktrace = CellMarshalling.readString(in);
	}
	
}
