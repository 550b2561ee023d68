/*
 * Checks that TNSProcessor.main, given a directory, alias, host, port, protocol, SID and an
 * optional service name, rewrites tnsnames.ora. The entry with that alias is dropped and a new
 * entry is appended after the remaining ones. The leading comments are kept with CRLF line ends,
 * and an unchanged copy goes to tnsnames.directinfo. The helper run rewrites the fixture before
 * each call, so every run starts from the same file. Usage, missing-file and failed-backup cases
 * run in a child JVM, where main's exit cannot end the test runner.
 */
package de.galmerio.directinfo.tnsparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.galmerio.testutil.ChildJvm;

public class TNSProcessorTest {

    /**
     * Two entries: ORCL identified by SID and TEST by SERVICE_NAME, after two comment lines and a
     * blank line.
     */
    static final String TNSNAMES = "# tnsnames.ora of the test\n"
            + "# second comment\n"
            + "\n"
            + "ORCL =\n"
            + "  (DESCRIPTION =\n"
            + "    (ADDRESS_LIST =\n"
            + "      (ADDRESS = (PROTOCOL = TCP)(HOST = db1)(PORT = 1521))\n"
            + "    )\n"
            + "    (CONNECT_DATA =\n"
            + "      (SID = orcl)\n"
            + "    )\n"
            + "  )\n"
            + "\n"
            + "TEST =\n"
            + "  (DESCRIPTION =\n"
            + "    (ADDRESS_LIST =\n"
            + "      (ADDRESS = (PROTOCOL = TCP)(HOST = db2)(PORT = 1522))\n"
            + "    )\n"
            + "    (CONNECT_DATA =\n"
            + "      (SERVICE_NAME = test.example)\n"
            + "    )\n"
            + "  )\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * It always writes into the temporary root, so args[0] must be that root for main to find the
     * file.
     */
    private String run(String... args) throws Exception {
        File dir = tmp.getRoot();
        Files.writeString(new File(dir, "tnsnames.ora").toPath(), TNSNAMES);
        TNSProcessor.main(args);
        return Files.readString(new File(dir, "tnsnames.ora").toPath());
    }

    @Test
    public void replacesNamedEntryAtTheEndAndKeepsTheRest() throws Exception {
        String dir = tmp.getRoot().getPath();
        String out = run(dir, "ORCL", "newhost", "1600", "TCP", "neworcl");

        // The comments stay first, but the output uses CRLF where the input had LF.
        assertTrue(out.startsWith("# tnsnames.ora of the test\r\n# second comment\r\n"));
        assertFalse(out.contains("db1"));
        // Counts occurrences: for example, "x ORCL = y" splits into two pieces, giving one.
        assertEquals(1, out.split("ORCL =").length - 1);
        int test = out.indexOf("TEST =");
        int orcl = out.indexOf("ORCL =");
        // The replaced entry follows TEST, so it is appended rather than edited in place.
        assertTrue(test >= 0 && orcl > test);
        assertTrue(out.contains("(HOST = db2)") && out.contains("(SERVICE_NAME = test.example)"));
        String entry = out.substring(orcl);
        assertTrue(entry.contains("(HOST = newhost)") && entry.contains("(PORT = 1600)")
                && entry.contains("(PROTOCOL = TCP)") && entry.contains("(SID = neworcl)"));
        assertEquals(TNSNAMES, Files.readString(new File(dir, "tnsnames.directinfo").toPath()));
    }

    @Test
    public void newNameWithServiceNameIsAdded() throws Exception {
        // With a sixth argument the SID argument "ignored" is expected to be left out.
        String out = run(tmp.getRoot().getPath(), "NEWDB", "h3", "1521", "TCP", "ignored", "svc.example");

        assertTrue(out.contains("ORCL =") && out.contains("TEST ="));
        String entry = out.substring(out.indexOf("NEWDB ="));
        assertTrue(entry.contains("(SERVICE_NAME = svc.example)"));
        // The substring runs to the end of the file, so no SID may appear anywhere after NEWDB.
        assertFalse(entry.contains("SID"));
    }

    @Test
    public void usageAndMissingFile() throws Exception {
        // Three arguments are too few, so usage text and exit code 1 are expected.
        ChildJvm usage = ChildJvm.run(tmp.getRoot(), TNSProcessor.class.getName(), "a", "b", "c");
        assertEquals(1, usage.exitCode);
        assertTrue(usage.output.contains("editTNS <tnsnames.ora directory>"));

        // A fresh empty folder has no tnsnames.ora; only the message is checked, not the exit
        // code.
        ChildJvm missing = ChildJvm.run(tmp.getRoot(), TNSProcessor.class.getName(),
                tmp.newFolder().getPath(), "A", "h", "1", "TCP", "s");
        assertTrue(missing.output.contains("tnsnames.ora file not found in"));
    }

    @Test
    public void tabsAndBlankLinesInsideEntriesReadAsSpaces() throws Exception {
        String dir = tmp.getRoot().getPath();
        // Reference output, built from the plain fixture.
        String plain = run(dir, "NEWDB", "h3", "1521", "TCP", "s3");
        // Double spaces become tabs, a blank line follows every line ending in " =", and one more
        // comes before each CONNECT_DATA, for example "\t\t)\n\n\t\t(CONNECT_DATA".
        Files.writeString(new File(dir, "tnsnames.ora").toPath(), TNSNAMES.replace("  ", "\t")
                .replace(" =\n", " =\n\n").replace(")\n\t\t(CONNECT", ")\n\n\t\t(CONNECT"));
        TNSProcessor.main(new String[] {dir, "NEWDB", "h3", "1521", "TCP", "s3"});
        // Identical output proves that the whitespace changes do not alter the parsed entries.
        assertEquals(plain, Files.readString(new File(dir, "tnsnames.ora").toPath()));
    }

    @Test
    public void fileIsLeftAsItIsWhenTheBackupCannotBeMade() throws Exception {
        File dir = tmp.getRoot();
        // tnsnames.directinfo is made a directory, so the backup file cannot be written there.
        assertTrue(new File(dir, "tnsnames.directinfo/old").mkdirs());
        Files.writeString(new File(dir, "tnsnames.ora").toPath(), TNSNAMES);
        ChildJvm.run(dir, TNSProcessor.class.getName(), dir.getPath(), "ORCL", "h", "1", "TCP", "s");
        // Only the original file is compared; the child's exit code is not checked.
        assertEquals(TNSNAMES, Files.readString(new File(dir, "tnsnames.ora").toPath()));
    }
}
