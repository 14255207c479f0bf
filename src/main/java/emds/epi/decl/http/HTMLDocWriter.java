/*
 * Builds HTML error pages in three separate buffers (head, body, tail) and writes them to the
 * caller's Writer in that order. One variant shows a message and an optional stack trace. The
 * other adds detail tables for the scenario, its processing and initiating elements, and the error
 * context. Both variants fill a missing message from Jetty's standard reason phrase and link the
 * same error stylesheet.
 */
package emds.epi.decl.http;

import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ProcessContext;
import emds.epi.decl.server.event.ScenarioContext;

import java.io.IOException;
import java.io.Writer;

import org.mortbay.jetty.HttpGenerator;

public class HTMLDocWriter extends HTMLWriter
{
	/**
	 * Stylesheet path linked from the head of every page that writeError produces.
	 */
	public static final String errorCSS = "/Orchestra/default/content/ixvarex_error.css";

	/**
	 * Only written into the meta charset tag; the Writer passed to writeError does the actual
	 * character encoding.
	 */
	private final String encoding;
	
	public HTMLDocWriter(String encoding) {
		this.encoding = encoding;
	}
	
	/**
	 * Returns a new buffer holding the opening html, head and body tags, so the caller must still
	 * close body and html. For code 404 and message "Not Found" the title reads "Error 404 Not
	 * Found". String.valueOf turns a null message into the text "null", and a null css omits the
	 * link tag.
	 */
	public HTMLWriter getHead(int code, String message, String css)
	{
		HTMLWriter head = new HTMLWriter();
		head.writeLine("<html>");
		head.writeLine("<head>");

		head.write("<meta charset='").write(encoding).write("'/>").newLine();
		head.write("<title>").write("Error " + code).write(" ").writeText(String.valueOf(message)).write("</title>").newLine();
		if (css != null) {
			head.write("<link rel='stylesheet' type='text/css' href='").write(css).write("'></link>").newLine();
		}
		head.writeLine("</head>");
		head.writeLine("<body>");
		return head;
	}
	
	public void writeError(int code, String message, String serverStackTrace, Writer writer) throws IOException
	{
		// Jetty's reason phrase for the code stands in for a missing message, e.g. 500 gives
		// "Internal Server Error".
		if (message == null) {
			message = HttpGenerator.getReason(code);
		}
		HTMLWriter head = getHead(code, message, errorCSS);

		HTMLBodyWriter bodyWriter = new HTMLBodyWriter();
		bodyWriter.writeLine("<img style='width: 1000px; height: 123px;' alt='Header image' src='/Orchestra/default/content/header.png'></img>");
		bodyWriter.writeTitle("HTTP ERROR " + code);
		bodyWriter.writeItem("Message:", message);
		if (serverStackTrace != null) {
			bodyWriter.writeSubTitle("Stacktrace");
			bodyWriter.writePreformatted(serverStackTrace);
		}
		
		// The tail closes the tags opened in getHead, and the three buffers are written in head,
		// body, tail order.
		HTMLWriter tail = new HTMLWriter();
		tail.writeLine("</body>");
		tail.writeLine("</html>");
		
		head.writeTo(writer);
		bodyWriter.writeTo(writer);
		tail.writeTo(writer);
	}
	
	/**
	 * Always writes the Name, Type and Reference rows; SubType only when set; and, for a
	 * ProcessContext, Activity and Activity type only when present. The caller opens and closes
	 * the table.
	 */
	private void writeElement(HTMLBodyWriter.TableWriter table, ElementContext context) {
		String name = context.getName();
		String type = context.getType();
		String ref = context.getReference();
		table.writeItem("Name", name);
		table.writeItem("Type", type);
		table.writeItem("Reference", ref);
		
		String subType = context.getSubType();
		if (subType != null) {
			table.writeItem("SubType", subType);			
		}
		if (context instanceof ProcessContext) {
			ProcessContext processContext = (ProcessContext) context;
			String activityType = processContext.getActivityType();
			String activityName = processContext.getActivityName();
			if (activityName != null) {
				table.writeItem("Activity", activityName);
			}
			if (activityType != null) {
				table.writeItem("Activity type", activityType);
			}
		}
	}
	
	/**
	 * Richer variant of the page above. It flushes the writer at the end.
	 */
	public void writeError(int code, String errorMessage, ErrorContext errorContext, ScenarioContext scenarioContext, Writer writer) throws IOException
	{
		if (errorMessage == null) {
			errorMessage = HttpGenerator.getReason(code);
		}
		HTMLWriter head = getHead(code, errorMessage, errorCSS);

		HTMLBodyWriter bodyWriter = new HTMLBodyWriter();
		bodyWriter.writeLine("<img style='width: 1000px; height: 123px;' alt='Header image' src='/Orchestra/default/content/header.png'></img>");
		bodyWriter.writeTitle("HTTP ERROR " + code);
		bodyWriter.writeItem("Message", errorMessage);
		
		// The scenario, processing element and initiator tables appear only when the scenario has
		// a processor; the initiator table is further skipped when there is no initiator.
		if (scenarioContext != null && scenarioContext.getProcessor() != null) {
			HTMLBodyWriter.TableWriter table = bodyWriter.detailTable("Scenario");
			String name = scenarioContext.getName();
			String ref = scenarioContext.getReference();
			table.writeItem("Name", name);
			table.writeItem("Reference", ref);
			table.close();
			
			ElementContext element = scenarioContext.getProcessor();
			HTMLBodyWriter.TableWriter elementTable = bodyWriter.detailTable("Processing element");
			writeElement(elementTable, element);
			elementTable.close();
			
			ElementContext initiator = scenarioContext.getInitiator();
			if (initiator != null) {
				HTMLBodyWriter.TableWriter initTable = bodyWriter.detailTable("Initiator");
				writeElement(initTable, initiator);
				initTable.close();
			}
		}
		
		if (errorContext != null) {
			String errorAction = errorContext.getErrorAction();
			String exceptionType = errorContext.getExceptionType();
			// errorMessage is reassigned here, so the Message row in the Error context table shows
			// the context's message, while the title and top row already used the HTTP one.
			errorMessage = errorContext.getErrorMessage();
			String className = errorContext.getClassName();
			String stackTrace = errorContext.getStackTrace();
			
			HTMLBodyWriter.TableWriter table = bodyWriter.detailTable("Error context");
			if (errorAction != null) {
				table.writeItem("Action", errorAction);
			}
			if (exceptionType != null) {
				table.writeItem("Exception", exceptionType);
			}
			table.writeItem("Message", errorMessage);
			// The Class, Method, File and Line rows are written together; Line appears as a
			// decimal string.
			if (className != null) {
				if (className != null) {
					String method = errorContext.getMethod();
					String fileName = errorContext.getFileName();
					int line = errorContext.getLine();
					table.writeItem("Class", className);
					table.writeItem("Method", method);
					table.writeItem("File", fileName);
					table.writeItem("Line", Integer.toString(line));
				}
			}
			table.close();
			
			// Written after the table is closed, so the stack trace follows it as a separate
			// block.
			if (stackTrace != null) {
				bodyWriter.writeSubTitle("Stacktrace");
				bodyWriter.writePreformatted(stackTrace);
			}
		}
		
		HTMLWriter tail = new HTMLWriter();
		tail.writeLine("</body>");
		tail.writeLine("</html>");
		
		head.writeTo(writer);
		bodyWriter.writeTo(writer);
		tail.writeTo(writer);
		writer.flush();
	}

}
