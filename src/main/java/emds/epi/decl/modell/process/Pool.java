package emds.epi.decl.modell.process;

/**
 * Eine in einem Prozessmodell instanziierte Rolle.
 * Ist in der Regel an einen Controller gebunden, zur Vereinfachung des Managements
 * ist dies jedoch nicht verpflichtend, so dass ein Controller in mehreren Rollen auftreten
 * kann.
 *
 */
public class Pool
{
}
