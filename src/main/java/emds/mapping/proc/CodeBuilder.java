package emds.mapping.proc;

import emds.epi.decl.exceptions.SyntaxException;

import java.util.ArrayList;

/**
 * This object helps to assemble the Java sources of a mapping script.
 * It collects the source parts during the processing of the script text
 * and assembles the resulting Java source incrementally.
 * 
 */
public class CodeBuilder {
   /**
    * Each code part is build from two corresponding code positions:
    * 1. The position within the final source code and 2. the position
    * within the user's script.
    *
    */
   class CodePart {
      /** Line number of the final source code */
      int codeLine;

      /** Column number of the final source code */
      int codeColumn;

      /** Line number of the user's script */
      int sourceLine;

      /** Column number of the user's script */
      int sourceColumn;

      public CodePart(int codeLine, int codeColumn, int sourceLine, int sourceColumn) {
         super();
         this.codeLine = codeLine;
         this.codeColumn = codeColumn;
         this.sourceLine = sourceLine;
         this.sourceColumn = sourceColumn;
      }
      
      /**
       * Given a position within the final source code, this method
       * checks, wheter this code part is located before or after this position.
       * @param line Line number of the position to check
       * @param column Column number of the position to check
       * @return True, if this code part lies totally after the check position, false if not.
       */
      public boolean codePosIsAfter(int line, int column) {
         // Lines are compared first, and columns only on the same line; e.g. a part at 5:3 is
         // after 5:2 and after 4:80, but not after 5:3.
         if(codeLine > line) {
            return true;
         }
         else {
            if(codeLine < line) {
               return false;
            }
         }
         return codeColumn > column;
      }

   }

   /** The code parts collected so far */ 
   private ArrayList<CodePart> codeParts;
   
   /** Stringbuilder used to assemble the java sources */
   private StringBuilder scriptBuilder = new StringBuilder(2000);

   /** Current row within the final source */
   private int codeLine;

   /** Current column within the final source code */
   private int codeColumn;


   public CodeBuilder() {
      this.codeParts = new ArrayList<CodeBuilder.CodePart>(200);
      // Positions are one-based, matching the "Line n, Column m" coordinates parsed in
      // correctPosition.
      this.codeLine = 1;
      this.codeColumn = 1;
   }
   
   /**
    * Append an item to the end of the java source code
    * @param text String to be appended
    * @throws SyntaxException
    */
   public void append(String text) throws SyntaxException {
      for(int idx = 0;  idx < text.length(); idx++) {
         // Going through append(char) keeps the line and column counters in step with every '\n'
         // in the text.
         append(text.charAt(idx));
      }
   }
   
   /**
    * Append an item to the end of the java source code
    * @param c Character to be appended
    * @throws SyntaxException
    */
   public void append (char c) throws SyntaxException {
     scriptBuilder.append(c);
     if(c == '\n') {
        codeLine++;
        codeColumn = 1;
     }
     else {
        codeColumn++;
     }
   }

   /**
    * @return The hole java source code as a string
    */
   public String getJavaBody() {
      return scriptBuilder.toString();
   }

   /**
    * @return The line count of this java source
    */
   public int getLineCount() {
      // The counter starts at 1 and grows per newline, so "a\nb" and "a\n" both report 2 lines.
      return codeLine;
   }

   /**
    * Assignn a source position to a code position.
    * The later position is implicitly given as the current position on the end of the code.
    *
    * @param sourcePos A Position within the user's script
    */
   public void assignSourcePos(SourcePos sourcePos) {
      int sourceLine = sourcePos.getLineNr();
      int sourceColumn = sourcePos.getColumn();
      // Records the current end of the generated code, so call it before appending the code for
      // this source position. The parts list stays in increasing code order, which the search in
      // correctPosition relies on.
      CodePart part = new CodePart(codeLine, codeColumn, sourceLine, sourceColumn);
      codeParts.add(part);
   }

   
   /**
    * Given an error message, complaining about a position within the final source code,
    * this method tries to map this code position to a position within the user's script.
    * Substantially it looks for the last CodePart, which starts before the code position
    * and uses its source position as a basis by adding the distance between the code position
    * to the code position of the part.
    * 
    * @param e The error message
    * @param headNewlines The count of newlines within none user-written code (e.g imports)
    * @return A new error message with corrected position information
    */
   public String correctPosition(Throwable e, int headNewlines) {
      String first = e.getClass().getSimpleName();
      String message = e.getMessage();
      try {
         // Expected form: an optional "File ...," then "Line n, Column m:" and the message text.
         // Any other form throws SyntaxException, and the message is returned with only the class
         // name prepended.
         emds.util.SourcePos pos = new emds.util.SourcePos(message, 1);
         if(pos.readKey("File")) {
            pos.readUntil(',');
            pos.expect(',');
         }
         pos.expect("Line");
         int line = pos.readInt();
         pos.expect(',');
         pos.expect("Column");
         int column = pos.readInt();
         pos.expect(':');

         // separate the report into position and the rest
         message = pos.getRest();
         
         // Lines before headNewlines lie in the generated header and are reported without mapping.
         if (line < headNewlines) {
            first = String.format("%s at Line %d, Column %d of header", first, line, column);
         }
         else {
            // From here on, the line is relative to the start of the builder's code.
            line -= headNewlines;
            
            // collect the coordinates of the last CodePart 
            int partCodeColStart = 1;
            int partSourceColStart = 1;
            for(CodePart part : codeParts) {
               
               // The first CodePart, which starts after the position of the
               // error, collects all required information
               if(part.codePosIsAfter(line, column)) {
                  int lineOffset = part.sourceLine - part.codeLine;
                  // The column is measured from the preceding part; e.g. that part at code column
                  // 5 and script column 2, error at column 9, gives newCol 6.
                  int codeOffset = column - partCodeColStart;
                  int newCol = partSourceColStart + codeOffset;
                  
                  // Limit the new column to the end of the source text of the part.
                  // This is correct if the transformation script maps source parts
                  // directly without transforming them.
                  // If an error occurs within a transformed part, we don't assume,
                  // that we can correctly detect the position and therefore we simply
                  // return a position near to our map part.
                  if(newCol > part.sourceColumn) {
                     newCol = part.sourceColumn;
                  }
                  first = String.format("%s at Line %d, Column %d of script", first, line + lineOffset, newCol);
                  // If no part starts after the error position, the loop ends without a match and
                  // the header carries no position.
                  break;
               }
               
               // Remember the source position of the current part as a potentially new start position.
               partCodeColStart = part.codeColumn;
               // The first part falls back to column 1 on both sides, set before the loop.
               partSourceColStart = part.sourceColumn;
            }
         }
      } catch (SyntaxException e1) {
         // empty coordinates
      }

      // append the restored message to the cleared message text.
      return first + ":\n" + message;
   }
}
