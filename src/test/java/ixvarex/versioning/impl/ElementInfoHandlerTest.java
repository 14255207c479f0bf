/*
 * Checks that ElementInfoHandler writes an element's info into a working-copy folder and reads
 * every field back, and that deletion records link a deleted element to the elements it owned. The
 * first test writes one info file and reads it back, then writes two deletion records and removes
 * one of them; the second test round-trips a description full of characters that need escaping.
 */
package ixvarex.versioning.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import emds.epi.decl.modell.ElementInfo;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.impl.modell.MasterFormatVersion;
import ixvarex.versioning.modell.RepositoryStatus.RepositoryState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Element-info files of a working copy are written and read back with all their fields; deletion
 * records name the owned elements, whose own records are found again.
 */
class ElementInfoHandlerTest
{
    /**
     * JUnit hands each test a new empty folder, so every test sees only the files it writes
     * itself, and the second test can take the first entry read.
     */
    @TempDir
    Path copy;

    /**
     * The arguments set the name, the group id and the full class name. For example, type
     * MessageType with id 12 gives name MessageType12, group id 3 and class
     * emds.epi.decl.modell.MessageType, as the first test asserts.
     */
    private static ElementInfo<?> info(String type, long id, String desc)
    {
        HashMap<String, String> props = new HashMap<>(Map.of("desc", desc, "author", "anna"));
        return new ElementInfo<>("Orders", id, type, 3L, type + id, null, props, type, "emds.epi.decl.modell." + type);
    }

    @Test
    void elementInfosAndDeletionRecordsRoundTrip() throws IOException
    {
        ElementInfo<?> order = info("MessageType", 12L, "An order");
        order.setRevisionNumber(4);
        order.setSubType("xsd");
        order.setVersioningState(RepositoryState.MODIFIED);
        // The file is named type_id.prop, here MessageType_12.prop.
        File written = ElementInfoHandler.createElementInfo(order, copy.toString());
        assertEquals("MessageType_12.prop", written.getName());

        List<ScenarioElementInfo> read = ElementInfoHandler.readElementInfos(copy.toFile());
        assertEquals(1, read.size());
        ElementInfo<?> back = (ElementInfo<?>) read.get(0);
        assertEquals(order.getReference(), back.getReference());
        assertEquals("MessageType12", back.getName());
        assertEquals(3L, back.getGroupId());
        assertEquals(4L, back.getRevisionNumber());
        assertEquals("xsd", back.getSubtype());
        assertEquals(RepositoryState.MODIFIED, back.getVersioningState());
        // The format version is never set on order, yet the info read back carries the required
        // scenario format.
        assertEquals(MasterFormatVersion.getRequiredScenarioFormat(), back.getFormatVersion());
        assertEquals("An order", back.getElementDescr());
        assertEquals("anna", back.getProperty("author"));
        assertEquals("emds.epi.decl.modell.MessageType", back.getFullClassName());

        ElementInfo<?> mapping = info("Mapping", 5L, "owned");
        ElementInfoHandler.writeDeletionRecord(copy.toString(), mapping, null);
        // The owner's record lists the mapping as owned, so reading the owner's deletions below
        // yields the mapping's own record, written just before, with state UNVERSIONED.
        ElementInfoHandler.writeDeletionRecord(copy.toString(), order, List.<Reference<?>>of(mapping.getReference()));
        List<ScenarioElementInfo> deleted = ElementInfoHandler.getDeletedObjects(copy.toFile(), order);
        assertEquals(List.of(mapping.getReference()), List.of(deleted.get(0).getReference()));
        assertEquals(RepositoryState.UNVERSIONED, deleted.get(0).getVersioningState());
        // A path without extension, Mapping_5, still finds the mapping's one deletion record.
        assertEquals(1, ElementInfoHandler.readDeletedElementInfo(List.of(new File(copy.toFile(), "Mapping_5"))).size());

        ElementInfoHandler.deleteDeletionInfo(copy.toFile(), mapping);
        assertFalse(new File(copy.toFile(), "Mapping_5.del.local").exists());
        // The scenario name and a type_id file name together give back the order's reference.
        assertEquals(order.getReference(), VersionFileUtil.createReferenceFromFile("Orders", new File("MessageType_12")));
    }

    @Test
    void escapedValuesReadBackUnchanged() throws IOException
    {
        // Backslash, quotes, newline and tab must all survive writing and reading unchanged.
        String desc = "C:\\orders \"new\"\nsecond\tline";
        ElementInfoHandler.createElementInfo(info("MessageType", 7L, desc), copy.toString());
        ElementInfo<?> back = (ElementInfo<?>) ElementInfoHandler.readElementInfos(copy.toFile()).get(0);
        assertEquals(desc, back.getProperty("desc"));
    }
}
