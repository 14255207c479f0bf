package emds.epi.decl.modell.process;

import javax.xml.namespace.QName;

/**
 * Abstrakte Basisklasse von Prozessmodellteilnehmern
 */
public abstract class Participant
{
    /**
     * Ermittelt den qualifizierten Namen des Controllers
     * @return Name des Controllers
     */
    public abstract QName getQualifiedName();
}
