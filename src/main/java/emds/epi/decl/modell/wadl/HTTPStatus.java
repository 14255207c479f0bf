/*
 * Builds a table, once at class load, from status code to reason phrase. It reads every static SC_
 * constant declared on HttpServletResponse and keeps only codes for which Jetty's HttpGenerator
 * supplies a reason. Static lookups then report whether a code is known, its message and its
 * class, and list the known statuses in a range. Codes missing from the table give null or false
 * rather than an exception.
 */
package emds.epi.decl.modell.wadl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.HttpGenerator;

public class HTTPStatus {
    /**
     * Filled only by the static initializer, keyed by status code.
     */
    private static Map<Integer, HTTPStatus> statusMap = new HashMap<>();

    static {
        Field[] fields = HttpServletResponse.class.getDeclaredFields();
        for (int i=0; i<fields.length; i++) {
            // Reads only static fields, because getInt(null) needs no instance only for those, and
            // only those with the SC_ prefix.
            if (((fields[i].getModifiers() & Modifier.STATIC) != 0) &&
                    fields[i].getName().startsWith("SC_")) {
                try {
                    int code = fields[i].getInt(null);
                    String txt = HttpGenerator.getReason(code);
                    // Codes without a reason text are left out, so isStandardCode returns false
                    // for them.
                    if (txt != null) {
                        statusMap.put(code, new HTTPStatus(code, txt));
                    }
                } catch (IllegalAccessException ex) {

                }
            }
        }
    }

    public static HTTPStatus lookupStatus(int code) {
        return statusMap.get(code);
    }

    public static String lookupMessage(int code) {
        HTTPStatus status = statusMap.get(code);
        if (status != null) {
            return status.getMessage();
        }
        return null;
    }

    public static boolean isErrorCode(int code) {
        // A code missing from the table gives false even if it lies in the 400 to 599 range.
        HTTPStatus status = statusMap.get(code);
        if (status != null) {
            return status.isError();
        }
        return false;
    }

    public static boolean isSuccessCode(int code) {
        HTTPStatus status = statusMap.get(code);
        if (status != null) {
            return status.isSuccess();
        }
        return false;
    }

    public static boolean isStandardCode(int code) {
        return statusMap.containsKey(code);
    }

    /**
     * Clamps the range to 100 through 599 and returns the known statuses in ascending code order;
     * for example, first=0 and last=1000 scans codes 100 to 599.
     */
    public static List<HTTPStatus> getStatusRange(int first, int last) {
        if (first < 100) {
            first = 100;
        }
        if (last > 599) {
            last = 599;
        }
        int maxSize = last - first + 1;
        List<HTTPStatus> result = new ArrayList<>(maxSize);
        for (int code=first; code<=last; code++) {
            HTTPStatus status = statusMap.get(code);
            if (status != null) {
                result.add(status);
            }
        }
        return result;
    }

    private final int code;
    private final String msg;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    private HTTPStatus(int code, String text) {
        this.code = code;
        this.msg = text;
    }

    public boolean isInformational() {
        return (code >= 100) && (code < 200);
    }
    public boolean isSuccess() {
        return (code >= 200) && (code < 300);
    }
    public boolean isRedirection() {
        return (code >= 300) && (code < 400);
    }
    public boolean isClientError() {
        return (code >= 400) && (code < 500);
    }
    public boolean isServerError() {
        return (code >= 500) && (code < 600);
    }

    /**
     * Covers both client (4xx) and server (5xx) errors.
     */
    public boolean isError() {
        return (code >= 400) && (code < 600);
    }
}
