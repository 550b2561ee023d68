/*
 * Checks that NLSUtils.generateInsertScript walks a source tree, reads every file named
 * nls.properties and writes one insert per key between a Begin and an End line.
 */
package de.galmerio.nls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NLSUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void insertScriptHoldsOneInsertPerKeyOfEveryBundle() throws Exception {
        File base = tmp.newFolder("src");
        File sub = new File(base, "de/app/gui");
        sub.mkdirs();
        // The comment and the blank line give no insert, and the apostrophe must come out doubled
        // as SQL quoting needs.
        Files.writeString(new File(base, "de/nls.properties").toPath(), "# App texts\nApp.title=Bob's tool\n\nApp.ok=OK\n");
        // Only the first '=' splits, so the value stays a=b.
        Files.writeString(new File(sub, "nls.properties").toPath(), "Gui.x=a=b\n");
        // Not named nls.properties, so no insert may come from it.
        Files.writeString(new File(sub, "other.properties").toPath(), "Other.key=never\n");
        File script = new File(tmp.getRoot(), "ins.sql");

        NLSUtils.generateInsertScript(base.getPath(), script.getPath());

        List<String> lines = Files.readAllLines(script.toPath());
        assertEquals("Begin", lines.get(0));
        assertEquals("End", lines.get(lines.size() - 1));
        // the folders are walked in the order the file system lists them
        assertEquals(new HashSet<>(Arrays.asList(
                "   insert into sm_nls_temp(key, val) values ('App.title','Bob''s tool');",
                "   insert into sm_nls_temp(key, val) values ('App.ok','OK');",
                "   insert into sm_nls_temp(key, val) values ('Gui.x','a=b');")),
                new HashSet<>(lines.subList(1, lines.size() - 1)));
        // Begin, three inserts and End make 5 lines, so there are no duplicates and nothing from
        // other.properties.
        assertEquals(5, lines.size());
    }

    @Test
    public void theEditorBundlesGiveACompleteScript() throws Exception {
        File script = new File(tmp.getRoot(), "own.sql");
        // A relative path, so this test depends on the working directory being the parent of the
        // module folder.
        NLSUtils.generateInsertScript("001_galmerio/src/main/resources", script.getPath());
        List<String> lines = Files.readAllLines(script.toPath());
        assertEquals("End", lines.get(lines.size() - 1));
        assertTrue(lines.contains("   insert into sm_nls_temp(key, val) values"
                + " ('SObnotiaEditor.miInsertSignature','Insert signature');"));
    }
}
