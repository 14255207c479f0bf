/*
 * Registers properties, assignments and business keys in a ScenarioTemplate, then reads them back
 * for a subclass and for an unrelated class. Each lookup finds the entry of the nearest registered
 * ancestor, or falls back to "DEFAULT".
 */
package emds.epi.decl.modell.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.process.EventStart;
import emds.epi.decl.modell.process.Event;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A scenario template hands out copies of the defaults of a class or its nearest superclass. */
class ScenarioTemplateTest
{
    @Test
    void defaultsByClassHierarchy()
    {
        ScenarioTemplate template = new ScenarioTemplate();
        Parameter key = new Parameter("orderId", SimpleTypes.STRING, Parameter.UsagePattern.IN_OUT, true, null);
        Parameter other = new Parameter("other", SimpleTypes.INT, Parameter.UsagePattern.INPUT, false, null);
        template.addProperties(Event.class.getCanonicalName(), Arrays.asList(key));
        // "DEFAULT" is the fallback for classes with no registered ancestor, such as String.
        template.addProperties("DEFAULT", Arrays.asList(other));
        // Assignments are keyed by class name plus "#Input". MODE_INPUT finds them for the
        // subclass EventStart, while MODE_OUTPUT finds nothing and yields an empty list.
        template.addAssignments(Event.class.getCanonicalName() + "#Input",
            Collections.singletonList(new Assignment("MSG", "CURMSG", "Java")));

        List<Parameter> props = template.getDefaultProperties(EventStart.class);
        assertEquals("orderId", props.get(0).getName());
        // The same name is returned, but in a different Parameter instance from the one
        // registered.
        assertNotSame(key, props.get(0));
        assertEquals("other", template.getDefaultProperties(String.class).get(0).getName());
        assertEquals("MSG", template.getDefaultAssignment(EventStart.class, ScenarioTemplate.MODE_INPUT).get(0).getTargetName());
        assertTrue(template.getDefaultAssignment(EventStart.class, ScenarioTemplate.MODE_OUTPUT).isEmpty());

        template.addBusinessKey("orderId", Event.class.getCanonicalName());
        // "missing" names no property of Event, so only orderId counts as a business key.
        template.addBusinessKey("missing", Event.class.getCanonicalName());
        assertEquals(1, template.getBusinessKey().size());
    }
}
