/*
 * Holds seven nested collection fields combining maps and lists of strings and of DATA values,
 * each with a plain getter and setter. Each field carries an OrchestraDocumentation description.
 * Setters store the given reference itself and getters hand back that same reference, so nothing
 * is copied and fields never set stay null.
 */
package emds.webservice.type.test;

import java.util.List;
import java.util.Map;

import sofxt.framework.api.OrchestraDocumentation;

public class ContainerClass {

    @OrchestraDocumentation(description="Map of xy")
    private Map<String,DATA> simplea;

    @OrchestraDocumentation(description="List of data")
    private List<DATA> simpleb;

    /**
     * Groups DATA values into lists under each string key.
     */
    @OrchestraDocumentation(description="List of datasssss")
    private Map<String,List<DATA>> datab;

    @OrchestraDocumentation(description="List of dataasdfasdfasdfsdaf")
    private List<Map<String, String>> valdd;

    /**
     * Same shape as valdd, but a separate field with its own accessors.
     */
    @OrchestraDocumentation(description="List of dataasdfasdfasdfsdaf")
    private List<Map<String, String>> valx;

    @OrchestraDocumentation(description="List of dataasdfasdfasdfsdaf")
    private Map<String, List<String>> valy;

    /**
     * The deepest nesting: each list entry maps a key to an inner string-to-string map.
     */
    @OrchestraDocumentation(description="List of dataasdfasdfasdfsdaf")
    private List<Map<String,Map<String,String>>> crazy;

    public List<Map<String, String>> getValx() {
        return valx;
    }

    public void setValx(List<Map<String, String>> valx) {
        this.valx = valx;
    }

    public Map<String, List<String>> getValy() {
        return valy;
    }

    public void setValy(Map<String, List<String>> valy) {
        this.valy = valy;
    }

    public List<Map<String, Map<String, String>>> getCrazy() {
        return crazy;
    }

    /**
     * Keeps the caller's list, so the caller's later changes show through getCrazy.
     */
    public void setCrazy(List<Map<String, Map<String, String>>> crazy) {
        this.crazy = crazy;
    }

    public Map<String, DATA> getSimplea() {
        return simplea;
    }

    public void setSimplea(Map<String, DATA> simplea) {
        this.simplea = simplea;
    }

    public List<DATA> getSimpleb() {
        return simpleb;
    }

    public void setSimpleb(List<DATA> simpleb) {
        this.simpleb = simpleb;
    }

    public Map<String, List<DATA>> getDatab() {
        return datab;
    }

    public void setDatab(Map<String, List<DATA>> datab) {
        this.datab = datab;
    }

    public List<Map<String, String>> getValdd() {
        return valdd;
    }

    public void setValdd(List<Map<String, String>> valdd) {
        this.valdd = valdd;
    }
}
