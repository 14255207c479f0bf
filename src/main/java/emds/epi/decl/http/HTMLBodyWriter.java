/*
 * Adds page-level HTML pieces to the HTMLWriter buffer: headings, preformatted text and two-column
 * detail tables. All text except row names is escaped through writeText.
 */
package emds.epi.decl.http;

public class HTMLBodyWriter extends HTMLWriter {
	
	/**
	 * Inner, not static, so every row it writes lands in the enclosing writer's buffer. The
	 * constructor opens the table, and close must be called before any other output follows.
	 */
	public class TableWriter {
		
		public TableWriter(String caption) {
			writeLine("<table class='detail-table'>");
			write("<caption>").writeText(caption).write("</caption>").newLine();
		}
		
		public TableWriter writeItem(String name, String info) {
			write("<tr>");
			write("<th scope='row'>").write(name).write("</th>");
			write("<td>").writeText(info).write("</td>");
			writeLine("</tr>");
			return this;
		}
		
		public void close() {
			writeLine("</table>");			
		}
		
	}

	
	
	public void writeTitle(String title) {
		write("<h1>").writeText(title).write("</h1>").newLine();
	}
	
	public void writeSubTitle(String title) {
		write("<h2>").writeText(title).write("</h2>").newLine();
	}
	
	public void writePreformatted(String text) {
		write("<pre>").writeText(text).write("</pre>").newLine();
	}
	
	/**
	 * Wraps a single row in its own table; the row name goes in unescaped.
	 */
	public void writeItem(String name, String info) {
		writeLine("<table class='detail-table'>");
		write("<tr>");
		write("<th scope='row'>").write(name).write("</th>");
		write("<td>").writeText(info).write("</td>");
		writeLine("</tr>");
		writeLine("</table>");
	}
	
	public TableWriter detailTable(String caption) {
		return new TableWriter(caption);
	}
}
