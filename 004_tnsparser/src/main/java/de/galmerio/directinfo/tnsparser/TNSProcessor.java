package de.galmerio.directinfo.tnsparser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Replaces or adds one entry in tnsnames.ora. The original file is kept as tnsnames.directinfo.
 */
public class TNSProcessor {

    /**
     * this method replaces the entry with the given name in the tnsnames.ora
     * file by a new entry with this pattern: <br>
     * name<br>
     * = <br>
     * DESCRIPTION<br>
     * = <br>
     * ADDRESS_LIST <br>
     * = <br>
     * ADDRESS <br>
     * = <br>
     * HOST <br>
     * PORT <br>
     * PROTOCOL <br>
     * CONNECT_DATA <br>
     * = <br>
     * SID XOR SERVICE_NAME <br>
     * = <br>
     * sid or serviceName <br>
     * 
     * @throws Exception
     */
    private static void editSettings(String targetDir, String name, String host,
            String port, String protocol, String serviceName, String sid) throws Exception {
        TNSParser parser = new TNSParser(getTNSFileReader(targetDir));
        TNSTree tree = parser.parse();

        // An existing entry with the exact same name is removed, so the new one, which is appended
        // at the end of the file, is not duplicated.
        if (tree.containsEntry(name)) {
            tree.removeEntry(name);
        }

        // A non-null serviceName produces SERVICE_NAME, and sid is then ignored. A null
        // serviceName produces SID.
        tree.addEntry(name,
                host, port,
                protocol,
                serviceName,
                sid);

        TNSSerializer ser = new TNSSerializer(getTNSFileWriter(targetDir));
        ser.serialize(tree);
    }

    private static BufferedReader getTNSFileReader(String targetDir) throws Exception {
        File file = new File(targetDir, "tnsnames.ora");
        if (!file.exists()) {
            throw new FileNotFoundException("tnsnames.ora file not found in "
                    + targetDir);
        }
        return new BufferedReader(new FileReader(file));
    }

    /**
     * An existing tnsnames.directinfo is deleted before tnsnames.ora is renamed to it. Call this
     * only after parsing, because the rename moves the file that was read.
     */
    private static Writer getTNSFileWriter(String targetDir) throws Exception {
        File org = new File(targetDir, "tnsnames.ora");
        File bak = new File(targetDir, "tnsnames.directinfo");

        if (!org.exists()) {
            throw new FileNotFoundException("tnsnames.ora file not found in "
                    + targetDir);
        }

        if (bak.exists()) {
            bak.delete();
        }
        //
        // keep the original file as back up.
        //
        if (!org.renameTo(bak)) {
            throw new IOException("tnsnames.ora could not be renamed to " + bak);
        }
        org = new File(targetDir, "tnsnames.ora");

        return new FileWriter(org);
    }

    public static void main(String[] args) {
        // Six arguments are required. A seventh is read as the service name only when exactly
        // seven are given; with eight, the service name is null and sid is used.
        if (args.length < 6) {
            printUsage();
            System.exit(1);
        }

        try {
            /*
             * parameter positions: 0=tnsnames directory 1=entry name
             * 2=hostname 3=port 4=protocol 5=sid 6=service name (optional)
             */
            editSettings(args[0], args[1], args[2], args[3], args[4], args.length == 7 ? args[6] : null, args[5]);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    private static void printUsage() {
        System.out.println("editTNS <tnsnames.ora directory>");
        System.out.println("        <entry name>");
        System.out.println("        <host>");
        System.out.println("        <port>");
        System.out.println("        <protocol>");
        System.out.println("        <sid>");
        System.out.println("        [<service_name>]");
    }

}
