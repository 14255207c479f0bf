/*
 * Converts between QName objects and their string forms, including a parser that accepts braces
 * nested inside the namespace part.
 */
package emds.epi.impl.util;

import javax.xml.namespace.QName;

public class QNameHelper {
    public static boolean hasNamespaceReference(QName name){
        return !("".equals(name.getNamespaceURI()) && "".equals(name.getPrefix()));
    }
    
    public static String getQNameString(QName name){
        return "".equals(name.getPrefix()) ? name.getLocalPart() : name.getPrefix()+":"+name.getLocalPart();
    }
    
    
    /**
     * Depth counting finds the brace that closes the first one: for "{a{b}c}d" the depth goes 1,
     * 2, 1, 0 and stops at index 6, giving namespace "a{b}c" and local part "d".
     */
    public static QName valueOf(String name){
        if (!name.startsWith("{")) return QName.valueOf(name);
        
        int ctr = 1;
        int position = 0;
        int i = 1;
        while (i<name.length() && ctr>0){
            switch (name.charAt(i)){
            case '{' : 
                ctr++;
                break;
            case '}' :
                ctr--;
                position = i;
                break;
            }
            i++;
        }
        return new QName(name.substring(1, position), name.substring(position+1));
    }
    
    /**
     * Round-trips a QName through toString and valueOf and prints whether the result equals the
     * original.
     */
    public static void main(String[] _vargs){
        QName name = new QName ("{halloe:wie:gehts}xyz", "{TEST:TEST}");
        
        QName loaded = QNameHelper.valueOf(name.toString());
        
        System.out.println(name.equals(loaded));
        
    }
}
