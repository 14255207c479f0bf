/*
 * Tests for storing scenarios as files, each exercised end to end. fill puts a declaration and a
 * provider that references it into a new scenario. viaArchive packs a scenario into a .psc archive
 * with DeploymentHelper and rebuilds it from the zip. The tests then check several things: the
 * reference text stored in files, reloading from a directory, from an archive and from memory,
 * that a format 0 scenario upgrades when it passes through an archive, renaming a stored type with
 * FileSystemTransformer, and how references are marshalled, translated and re-identified.
 */
package emds.epi.impl.modell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Group;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceConverter;
import emds.epi.decl.modell.ReferenceTranslator;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceProvider;
import emds.util.swing.ProgressIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scenarios stored on disk and in archives, the volatile scenario and the migration of format 0.
 */
class ScenarioStoreTest
{
    /**
     * JUnit injects a temporary directory here, and every scenario directory and .psc file of the
     * tests is created below it.
     */
    @TempDir
    File tmp;

    /** A scenario with a declaration and a provider that references it; returns the provider. */
    private static ServiceProvider fill(StreamBasedFileSystemScenario scenario) throws Exception
    {
        ServiceDeclaration declaration = scenario.create(ServiceDeclaration.class);
        declaration.setName("Decl");
        // The declaration joins the scenario's base group for ServiceDeclaration; that group's
        // reference is cast to the raw Reference type before being passed to setGroup.
        declaration.setGroup((Reference) scenario.getBaseGroup("ServiceDeclaration", ServiceDeclaration.class).getReference());
        scenario.store(declaration);
        ServiceProvider provider = scenario.create(ServiceProvider.class);
        provider.setName("Prov");
        // This provider-to-declaration reference is what the tests later look for in the stored
        // text, after archiving and through getReferrers.
        provider.setServiceDeclaration(declaration.getReference());
        scenario.store(provider);
        return provider;
    }

    /**
     * Writes the deployment archive to psc, then reads the file back into a new scenario;
     * try-with-resources closes the stream once createFromZipFile has returned.
     */
    private static StreamBasedFileSystemScenario viaArchive(StreamBasedFileSystemScenario scenario, File psc) throws Exception
    {
        // The progress indicator ignores every callback, since only the archive file is needed.
        DeploymentHelper.createDeploymentFile(scenario, scenario.getContainer(), psc, new ProgressIndicator()
        {
            public void onProgressStart(String title) { }
            public void onProgressEnd(int severity) { }
            public void onMessage(int severity, String msg) { }
        });
        try (InputStream in = new FileInputStream(psc))
        {
            return DeploymentHelper.createFromZipFile(in);
        }
    }

    @Test
    void storesAndLoadsScenarioFromDirectoryAndArchive() throws Exception
    {
        File dir = new File(tmp, "Orders");
        // The directory name "Orders" becomes the scenario name, as the reload below shows, and 91
        // is the format number passed on creation.
        StreamBasedFileSystemScenario scenario = StreamBasedFileSystemScenario.createNewScenario(new FileContainer(dir), 91);
        ServiceProvider provider = fill(scenario);
        Reference<ServiceDeclaration> declRef = provider.getServiceDeclaration();
        // Each element is stored in its own file named type_ID, and a reference is written as
        // uniqueID:Type:ID, for example "<uid>:ServiceDeclaration:<id>".
        String stored = new String(Files.readAllBytes(new File(dir, "ServiceProvider_" + provider.getID()).toPath()), "UTF-8");
        assertTrue(stored.contains(scenario.getUnqiueID() + ":ServiceDeclaration:" + declRef.getID()), stored);

        // The constructor gets an empty name, yet getName returns "Orders", so the name comes from
        // the container's directory. readAssociationSet runs before the referrer lookup below.
        StreamBasedFileSystemScenario loaded = new StreamBasedFileSystemScenario("");
        loaded.initFromContainer(new FileContainer(dir));
        loaded.readAssociationSet();
        assertEquals("Orders", loaded.getName());
        assertEquals(scenario.getUnqiueID(), loaded.getUnqiueID());
        ServiceProvider loadedProvider = loaded.load(provider.getReference());
        assertEquals("Prov", loadedProvider.getName());
        assertEquals(declRef, loadedProvider.getServiceDeclaration());
        assertEquals("Prov", loaded.getReferrers(declRef).get(0).getName());
        List<ScenarioElementInfo<ServiceDeclaration>> infos =
                loaded.getInfos((Reference) loaded.getBaseGroup("ServiceDeclaration", ServiceDeclaration.class).getReference());
        assertEquals("Decl", infos.get(0).getName());
        // fill adds no groups, so these three groups come with the newly created scenario.
        assertEquals(3, loaded.getAllGroups("Credential").size() + loaded.getAllGroups("Role").size()
                + loaded.getAllGroups("SecGroup").size());

        StreamBasedFileSystemScenario unpacked = viaArchive(scenario, new File(tmp, "orders.psc"));
        assertTrue(unpacked.getContainer() instanceof ZipContainer);
        assertEquals("Orders", unpacked.getName());
        assertEquals(declRef, ((ServiceProvider) unpacked.load(provider.getReference())).getServiceDeclaration());

        // The volatile scenario keeps elements in memory: load returns the very instance that was
        // stored (assertSame) and needs no container.
        VolatileProcessScenario volatileScenario = new VolatileProcessScenario("v-1", "volatile");
        ServiceDeclaration inMemory = volatileScenario.create(ServiceDeclaration.class);
        inMemory.setName("Mem");
        volatileScenario.store(inMemory);
        assertSame(inMemory, volatileScenario.load(inMemory.getReference()));
        assertEquals(1, volatileScenario.getInfos(ServiceDeclaration.class).size());
    }

    @Test
    void migratesFormatZeroArchiveToCurrentFormat() throws Exception
    {
        File dir = new File(tmp, "Old");
        // Format 0 stores a reference with a separate refType element, which the check at the next
        // assertion finds in the file.
        StreamBasedFileSystemScenario old = StreamBasedFileSystemScenario.createNewScenario(new FileContainer(dir), 0);
        ServiceProvider provider = fill(old);
        String stored = new String(Files.readAllBytes(new File(dir, "ServiceProvider_" + provider.getID()).toPath()), "UTF-8");
        assertTrue(stored.contains("<refType>ServiceDeclaration</refType>"), stored);

        // Passing through the archive upgrades the scenario to the required format, and the stored
        // entry then holds the reference in the combined uniqueID:Type:ID text form.
        StreamBasedFileSystemScenario migrated = viaArchive(old, new File(tmp, "old.psc"));
        assertEquals(MasterFormatVersion.getRequiredScenarioFormat(), migrated.getFormatVersion());
        String converted = new String(migrated.getEntry(provider.getReference()).getContent(), "UTF-8");
        assertTrue(converted.contains(">" + old.getUnqiueID() + ":ServiceDeclaration:"), converted);
        // The reference value itself survives the conversion unchanged.
        assertEquals(provider.getServiceDeclaration(),
                ((ServiceProvider) migrated.load(provider.getReference())).getServiceDeclaration());
    }

    @Test
    void transformerMovesTypeNameOfStoredElements() throws Exception
    {
        File dir = new File(tmp, "Move");
        ServiceProvider provider = fill(StreamBasedFileSystemScenario.createNewScenario(new FileContainer(dir), 91));
        PrintWriter out = new PrintWriter(new StringWriter());
        // moveTypeName renames every stored ServiceProvider to ServiceClient; its log output goes
        // to a StringWriter that is never read.
        new FileSystemTransformer(new FileContainer(dir), out).moveTypeName("ServiceProvider", "ServiceClient", out);

        // A second transformer over the same directory rereads the files, proving the rename
        // reached the disk, including the file name ServiceClient_ID.
        FileSystemTransformer reread = new FileSystemTransformer(new FileContainer(dir), out);
        assertEquals(1, reread.getScenarioElementInfo("ServiceClient", null).size());
        assertEquals(0, reread.getScenarioElementInfo("ServiceProvider", null).size());
        assertTrue(new File(dir, "ServiceClient_" + provider.getID()).exists());
    }

    @Test
    void referencesParseTranslateAndChangeIdentifiers() throws Exception
    {
        // The text form is scenarioID:Type:ID#alias, so "s-1:XMLSchema:7#alias" splits into s-1,
        // XMLSchema, 7 and alias, and marshal rebuilds the same string.
        Reference<?> ref = ReferenceConverter.unmarshal("s-1:XMLSchema:7#alias");
        assertEquals("s-1", ref.getProcessScenarioID());
        assertEquals("XMLSchema", ref.getTypeName());
        assertEquals(7L, ref.getID());
        assertEquals("alias", ref.getAlias());
        assertEquals("s-1:XMLSchema:7#alias", ReferenceConverter.marshal(ref));

        Reference<?> target = new Reference<Group>("s-1", "Group", 9);
        // With false as the first argument, a reference missing from the map passes through
        // unchanged (other, ID 3) and null gives null. With true, the same missing reference
        // throws TechnicalException.
        ReferenceTranslator lenient = new ReferenceTranslator(false, Collections.singletonMap(ref, target));
        assertSame(target, lenient.translateReference(ref));
        assertTrue(lenient.isDeliverdTranslation());
        Reference<?> other = new Reference<Group>("s-1", "Group", 3);
        assertSame(other, lenient.translateReference(other));
        assertNull(lenient.translateReference(null));
        assertThrows(TechnicalException.class,
                () -> new ReferenceTranslator(true, Collections.singletonMap(ref, target)).translateReference(other));

        StreamBasedFileSystemScenario scenario =
                StreamBasedFileSystemScenario.createNewScenario(new FileContainer(new File(tmp, "Ids")), 91);
        ServiceDeclaration declaration = scenario.create(ServiceDeclaration.class);
        scenario.store(declaration);
        // Moving the element to ID 500 throws TechnicalException, and the element can still be
        // loaded under its old reference.
        assertThrows(TechnicalException.class, () -> scenario.changeElementIdentifier(declaration.getReference(), 500));
        assertNotNull(scenario.load(declaration.getReference()));
    }
}
