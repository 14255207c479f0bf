/*
 * Tests the partner side of the model. PartnerModell is a shared singleton tree: partners that are
 * set or added appear under a Partner node at root index 2, one group per partner type, and a
 * partner whose revision r2 is behind its scenario's r3 is marked in its text. Because that state
 * outlives a test, the tree test clears listener, partners and scenarios in a finally block. The
 * other tests cover cloning and Java serialization of partner data, converting assignments to
 * dispatch mappings and back, and the fixed request and response parameters of the partner
 * interface.
 */
package emds.epi.decl.partner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.Parameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.jupiter.api.Test;

/**
 * The partner model groups the partners by their type as a tree, finds and removes them and marks
 * partners behind their scenario's revision; the dispatch mappings convert to assignments and back;
 * the partner operation has its fixed parameters.
 */
class PartnerModelTest
{
    /**
     * Every partner made here belongs to scenario S1 at revision r2, so one scenario object can
     * mark or unmark all of them.
     */
    private static Partner partner(long id, String art, String name, String description)
    {
        Partner partner = new Partner();
        partner.setID(id);
        partner.setPartnerArt(art);
        partner.setName(name);
        partner.setDescription(description);
        partner.setPartnerScenarioID("S1");
        partner.setPartnerRevision("r2");
        return partner;
    }

    @Test
    void partnersAreGroupedByTypeInTheTree()
    {
        PartnerModell model = PartnerModell.getInstance();
        List<Object> changed = new ArrayList<>();
        TreeModelListener listener = new TreeModelListener()
        {
            @Override
            public void treeStructureChanged(TreeModelEvent e)
            {
                // Records the node whose structure changed so the test can later check that
                // deleting a partner reported its group.
                changed.add(e.getTreePath().getLastPathComponent());
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e)
            {
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e)
            {
            }

            @Override
            public void treeNodesChanged(TreeModelEvent e)
            {
            }
        };
        model.addTreeModelListener(listener);
        try
        {
            Partner acme = partner(1, "Supplier", "Acme", "main supplier");
            Partner bob = partner(2, "Customer", "Bob", "");
            Partner zeta = partner(3, "Supplier", "Zeta", "spare");
            model.setPartners(new ArrayList<>(List.of(acme, bob)));
            model.addPartner(zeta);

            Object partners = model.getChild(model.getRoot(), 2);
            assertEquals("Partner", partners.toString());
            assertEquals(2, model.getChildCount(partners));
            // Supplier sits at index 1 although a supplier was added first, so type groups do not
            // follow insertion order; both suppliers share that group, giving it two children.
            Object suppliers = model.getChild(partners, 1);
            assertEquals("Supplier", suppliers.toString());
            assertEquals(2, model.getChildCount(suppliers));
            assertTrue(model.isLeaf(model.getChild(suppliers, 0)));
            assertSame(zeta, model.getPartner(3L));
            // Group nodes report the context name Partner.Group.
            assertEquals("Partner.Group", model.getContextObject(partners));

            PartnerScenario scenario = new PartnerScenario();
            scenario.setIdentifier("S1");
            scenario.setRevisionId("r3");
            // The scenario at r3 is ahead of the partners' r2, so the first supplier's text gets
            // the *> prefix; its non-empty description is shown in the parentheses.
            model.setPartnerScenario(new ArrayList<>(List.of(scenario)));
            assertEquals("*> Acme (main supplier)", acme.toString());
            // The model keeps this scenario object, so setting it back to r2 takes effect without
            // another setPartnerScenario call; a partner with an empty description shows its type
            // in the parentheses instead.
            scenario.setRevisionId("r2");
            assertEquals("Bob (Customer)", bob.toString());

            // Deleting the only customer removes the Customer group too, leaving one group, and
            // fires a structure change on the Partner node.
            model.deletePartner(bob);
            assertEquals(1, model.getChildCount(partners));
            assertEquals(List.of(acme, zeta), model.getPartners());
            assertTrue(changed.contains(partners));
        }
        finally
        {
            // The model is a singleton, so the listener and the data set here must be cleared for
            // tests that run later.
            model.removeTreeModelListener(listener);
            model.setPartners(new ArrayList<>());
            model.setPartnerScenario(new ArrayList<>());
        }
    }

    @Test
    void editingACloneLeavesThePartnerAlone() throws Exception
    {
        Partner partner = new Partner();
        partner.setScenarioData(new byte[] { 1 });
        partner.getAbonements().add(new DefaultAbonement());
        // The clone must own its abonement list and its scenario data bytes: removing an abonement
        // and changing a byte in the copy leave the original with one abonement, no recorded
        // deletion and the byte 1.
        Partner copy = partner.clone();
        copy.deleteAbonement(copy.getAbonements().get(0));
        copy.getScenarioData()[0] = 2;
        assertEquals(1, partner.getAbonements().size());
        assertTrue(partner.getAndRestDeletedAbo().isEmpty());
        assertArrayEquals(new byte[] { 1 }, partner.getScenarioData());
    }

    @Test
    void partnerDataWithAbonementsIsSerialized() throws Exception
    {
        BusinessAbonement abonement = new BusinessAbonement();
        abonement.setName("orders");
        abonement.getNamespaceContext().add(new NamespaceDeclaration("o", "urn:orders"));
        // Partner data for id 5 with one byte of scenario data; the abonement and its namespace
        // declaration must survive object serialization intact.
        PartnerData data = new PartnerData(5L, new byte[] { 1 });
        data.getAbonements().add(abonement);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(data);
        }
        PartnerData back = (PartnerData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("orders", back.getAbonements().get(0).getName());
        assertEquals("urn:orders", back.getAbonements().get(0).getNamespaceContext().get(0).getNamespaceURI());
    }

    @Test
    void newPartnerDataAndDispatchMappings()
    {
        // a new partner (no database id) gets empty partner data without the partner master data service
        Partner partner = new Partner();
        partner.setScenarioData(new byte[] { 1, 2 });
        assertArrayEquals(new byte[] { 1, 2 }, partner.getPartnerData().getScenarioData());
        assertTrue(partner.getAbonements().isEmpty());

        List<Assignment> request = List.of(new Assignment("PARAM1", "$order/id", "XPath"));
        // The flag marks the converted assignments as request mappings; the next line adds a
        // response mapping to the same list.
        List<DispatchMapping> mappings = new ArrayList<>(DispatchConverter.convertAssignments(request, true));
        mappings.addAll(DispatchConverter.convertAssignments(List.of(new Assignment("RESULT1", "state", "Java")), false));
        // Converting back with true picks only the request mapping out of the two, and with false
        // only the response mapping, whose source language Java is kept.
        List<Assignment> back = DispatchConverter.convert(mappings, true);
        assertEquals(1, back.size());
        assertEquals("PARAM1", back.get(0).getTargetName());
        assertEquals("$order/id", back.get(0).getSourceExpression().getExpression());
        assertEquals("Java", DispatchConverter.convert(mappings, false).get(0).getSourceExpression().getLanguage());

        // Six request parameters plus five response parameters make up the eleven parameters of
        // the partner interface asserted below.
        assertEquals(List.of("BUSINESSOBJECT", "MSG", "PARAM1", "PARAM2", "PARAM3", "PARAM4"),
            PartnerHelper.getRequestParameter().stream().map(Parameter::getName).collect(Collectors.toList()));
        assertEquals(List.of("STATE", "RESULT1", "RESULT2", "RESULT3", "RESULT4"),
            PartnerHelper.getResonseParameter().stream().map(Parameter::getName).collect(Collectors.toList()));
        assertEquals(11, DispatchConverter.getParnterInterface().getParameter().size());
    }
}
