/*
 * Checks that ListenerProcessor.main moves the IPC address and the EXTPROC SID entry out of
 * listener.ora into their own EXT_PRC_LISTENER section and keeps the rest. Each test writes a
 * fixture into a JUnit temporary folder and calls main with that directory and an Oracle home
 * path. It then reads the file back and splits it at the first "EXT_PRC_LISTENER =". The usage
 * case runs in a child JVM, so that its exit code and printed output can be checked.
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

public class ListenerProcessorTest {

    /**
     * Fixture with an IPC address list (key extproc) before a TCP one, and an EXTPROC SID_DESC
     * (old home, program extproc) before the orcl entry.
     */
    static final String LISTENER = "# listener.ora of the test\n"
            + "LISTENER =\n"
            + "  (DESCRIPTION_LIST =\n"
            + "    (DESCRIPTION =\n"
            + "      (ADDRESS_LIST =\n"
            + "        (ADDRESS = (PROTOCOL = IPC)(KEY = extproc))\n"
            + "      )\n"
            + "      (ADDRESS_LIST =\n"
            + "        (ADDRESS = (PROTOCOL = TCP)(HOST = dbhost)(PORT = 1521))\n"
            + "      )\n"
            + "    )\n"
            + "  )\n"
            + "\n"
            + "SID_LIST_LISTENER =\n"
            + "  (SID_LIST =\n"
            + "    (SID_DESC =\n"
            + "      (SID_NAME = EXTPROC)\n"
            + "      (ORACLE_HOME = /u01/old)\n"
            + "      (PROGRAM = extproc)\n"
            + "    )\n"
            + "    (SID_DESC =\n"
            + "      (GLOBAL_DBNAME = orcl)\n"
            + "      (SID_NAME = orcl)\n"
            + "    )\n"
            + "  )\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extprocPartsMoveToTheirOwnListener() throws Exception {
        File dir = tmp.getRoot();
        Files.writeString(new File(dir, "listener.ora").toPath(), LISTENER);

        // The second argument becomes the ORACLE_HOME of the new SID list.
        ListenerProcessor.main(new String[] {dir.getPath(), "/opt/oracle"});

        String out = Files.readString(new File(dir, "listener.ora").toPath());
        // If the marker is missing, indexOf returns -1 and substring throws, so the test fails.
        String ext = out.substring(out.indexOf("EXT_PRC_LISTENER ="));
        // Everything before the marker is the rewritten original listener.
        String old = out.substring(0, out.indexOf("EXT_PRC_LISTENER ="));
        assertTrue(old.startsWith("# listener.ora of the test"));
        assertTrue(old.contains("(HOST = dbhost)") && old.contains("(SID_NAME = orcl)"));
        assertFalse(old.contains("IPC") || old.contains("extproc") || old.contains("/u01/old"));
        // KEY and PROGRAM are expected in upper case, although the fixture spells them in lower
        // case.
        assertTrue(ext.contains("(PROTOCOL = IPC)") && ext.contains("(KEY = EXTPROC)"));
        // Searches from the new SID list header, so the home found is the one under the new
        // listener.
        String sidList = ext.substring(ext.indexOf("SID_LIST_EXT_PRC_LISTENER ="));
        assertTrue(sidList.contains("(SID_NAME = EXTPROC)") && sidList.contains("(ORACLE_HOME = /opt/oracle)")
                && sidList.contains("(PROGRAM = EXTPROC)"));
        // The backup holds the input unchanged.
        assertEquals(LISTENER, Files.readString(new File(dir, "listener.directinfo").toPath()));
    }

    @Test
    public void extprocPartsAfterOtherAddressesAndSidsAreRemovedToo() throws Exception {
        // Second layout: the IPC list comes last in the DESCRIPTION and the EXTPROC SID_DESC comes
        // last in the SID list.
        String ipc = "      (ADDRESS_LIST =\n        (ADDRESS = (PROTOCOL = IPC)(KEY = extproc))\n      )\n";
        String sid = "    (SID_DESC =\n      (SID_NAME = EXTPROC)\n      (ORACLE_HOME = /u01/old)\n      (PROGRAM = extproc)\n    )\n";
        File dir = tmp.getRoot();
        // The last replace also drops the orcl entry's SID_NAME line and puts an ORACLE_HOME
        // there, so the assertions below look for GLOBAL_DBNAME.
        Files.writeString(new File(dir, "listener.ora").toPath(), LISTENER.replace(ipc, "")
                .replace("    )\n  )\n\nSID", ipc + "    )\n  )\n\nSID").replace(sid, "")
                .replace("(SID_NAME = orcl)\n    )\n", "(ORACLE_HOME = /u01/orcl)\n    )\n" + sid));

        ListenerProcessor.main(new String[] {dir.getPath(), "/opt/oracle"});

        String out = Files.readString(new File(dir, "listener.ora").toPath());
        String old = out.substring(0, out.indexOf("EXT_PRC_LISTENER ="));
        assertTrue(old.contains("(HOST = dbhost)") && old.contains("(GLOBAL_DBNAME = orcl)"));
        assertFalse(old.contains("IPC") || old.contains("extproc") || old.contains("/u01/old"));
    }

    @Test
    public void fewerThanTwoArgumentsPrintUsage() throws Exception {
        // A single argument is one fewer than needed, so the child is expected to print usage and
        // exit with 1.
        ChildJvm usage = ChildJvm.run(tmp.getRoot(), ListenerProcessor.class.getName(), "dir");
        assertEquals(1, usage.exitCode);
        assertTrue(usage.output.contains("editListner <listener.ora directory>"));
    }
}
