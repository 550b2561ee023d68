/*
 * Rewrites listener.ora in a directory so that the external-procedure setup comes from one freshly
 * built pair of entries. main passes the directory and an oracle home to editSettings.
 * editSettings parses the file with TNSParser into a TNSTree and drops any existing
 * EXT_PRC_LISTENER and SID_LIST_EXT_PRC_LISTENER entries. It then strips EXTPROC address lists and
 * SID descriptions from the remaining entries, appends the two new entries, and writes the tree
 * back with TNSSerializer. The writer is opened only after parsing, because opening it renames the
 * current file to listener.directinfo as a backup.
 */
package de.galmerio.directinfo.tnsparser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

public class ListenerProcessor {

    /**
     * Protocol value placed under PROTOCOL in the new listener's ADDRESS.
     */
    private static final String DEF_PROTOCOL = "IPC";

    /**
     * Serves two purposes: it is the value of KEY, SID_NAME and PROGRAM in the new nodes, and it
     * is the upper-case name used to recognise old EXTPROC nodes.
     */
    private static final String EXTPROC = "EXTPROC";

    /**
     * Name of the listener entry that is removed and then rebuilt on every run.
     */
    private static final String EXT_PRC_LISTENER_NAME = "EXT_PRC_LISTENER";

    private static final String NODE_ADDRESS = "ADDRESS";

    private static final String NODE_ADDRESS_LIST = "ADDRESS_LIST";

    private static final String NODE_DESCRIPTION = "DESCRIPTION";

    private static final String NODE_DESCRIPTION_LIST = "DESCRIPTION_LIST";

    private static final String NODE_KEY = "KEY";

    private static final String NODE_ORACLE_HOME = "ORACLE_HOME";

    private static final String NODE_PROGRAM = "PROGRAM";

    private static final String NODE_PROTOCOL = "PROTOCOL";

    private static final String NODE_SID_DESC = "SID_DESC";

    private static final String NODE_SID_LIST = "SID_LIST";

    private static final String NODE_SID_NAME = "SID_NAME";

    /**
     * Name of the SID list entry that goes with the listener, also removed and rebuilt on every
     * run.
     */
    private static final String SID_LIST_EXT_PRC_LISTENER_NAME = "SID_LIST_EXT_PRC_LISTENER";

    /**
     * this method removes the "EXTPROC" address lists and SID descriptions
     * from every entry node of the tree.
     * 
     * @param tree
     */
    private static void clearOtherExtprocNodes(TNSTree tree) {
        // Walks the top-level stubs in file order.
        Iterator i = tree.getStubIterator();
        while (i.hasNext()) {
            TNSNode node = (TNSNode) i.next();

            // Blank-line and comment stubs have no children, so they are skipped.
            if (node.getType() == TNSNode.TYPE_ENTRY) {
                editListenerNode(node);
                editSIDListNode(node);
            }
        }
    }

    /**
     * Builds the new listener entry: EXT_PRC_LISTENER = (DESCRIPTION_LIST = (DESCRIPTION =
     * (ADDRESS_LIST = (ADDRESS = (PROTOCOL = IPC)(KEY = EXTPROC))))). addChild returns the node it
     * was called on, so each chained call hangs a whole subtree under its parent. Values are leaf
     * nodes whose name is the value.
     */
    private static TNSNode createListenerNode() {
        //
        // default listener settings
        //
        TNSNode node = new TNSNode(EXT_PRC_LISTENER_NAME,
                TNSNode.TYPE_ENTRY);
        node.addChild(new TNSNode(NODE_DESCRIPTION_LIST, TNSNode.TYPE_ENTRY)
                .addChild(new TNSNode(NODE_DESCRIPTION, TNSNode.TYPE_ENTRY)
                        .addChild(new TNSNode(NODE_ADDRESS_LIST,
                                TNSNode.TYPE_ENTRY)
                                .addChild(new TNSNode(NODE_ADDRESS,
                                        TNSNode.TYPE_ENTRY)
                                        .addChild(new TNSNode(NODE_PROTOCOL,
                                                TNSNode.TYPE_ENTRY)
                                                .addChild(new TNSNode(
                                                        DEF_PROTOCOL,
                                                        TNSNode.TYPE_ENTRY)))
                                        .addChild(new TNSNode(NODE_KEY,
                                                TNSNode.TYPE_ENTRY)
                                                .addChild(new TNSNode(
                                                        EXTPROC,
                                                        TNSNode.TYPE_ENTRY))
                                        )))));
        // The entry has a single child, DESCRIPTION_LIST, which TNSSerializer.serialize relies on,
        // because it writes only the entry's first child.
        return node;
    }

    /**
     * Builds SID_LIST_EXT_PRC_LISTENER = (SID_LIST = (SID_DESC = (SID_NAME = EXTPROC)(ORACLE_HOME
     * = oracleHome)(PROGRAM = EXTPROC))). The oracle home becomes a leaf node name and is written
     * out exactly as given.
     */
    private static TNSNode createSIDListNode(String oracleHome) {
        //
        // default SID list settings
        //
        TNSNode node = new TNSNode(SID_LIST_EXT_PRC_LISTENER_NAME,
                TNSNode.TYPE_ENTRY);
        node.addChild(new TNSNode(NODE_SID_LIST, TNSNode.TYPE_ENTRY)
                .addChild(new TNSNode(NODE_SID_DESC, TNSNode.TYPE_ENTRY)
                        .addChild(new TNSNode(NODE_SID_NAME, TNSNode.TYPE_ENTRY)
                                .addChild(new TNSNode(EXTPROC, TNSNode.TYPE_ENTRY)))
                        .addChild(new TNSNode(NODE_ORACLE_HOME, TNSNode.TYPE_ENTRY)
                                .addChild(new TNSNode(
                                        oracleHome,
                                        TNSNode.TYPE_ENTRY)))
                        .addChild(new TNSNode(NODE_PROGRAM, TNSNode.TYPE_ENTRY)
                                .addChild(new TNSNode(EXTPROC, TNSNode.TYPE_ENTRY))
                                ))
                        );
        return node;
    }

    /**
     * this method looks in "DESCRIPTION_LIST" / "DESCRIPTION" for the
     * "ADDRESS_LIST" child nodes whose "ADDRESS" / "KEY" node has the first
     * child name "EXTPROC" (ignore case). Such "ADDRESS_LIST" nodes will be
     * removed
     * 
     * @param node
     */
    private static void editListenerNode(TNSNode node) {
        // An address list without a KEY (a network address) is passed over. If any other node on
        // the DESCRIPTION_LIST/DESCRIPTION/ADDRESS_LIST/ADDRESS path is missing, the
        // NullPointerException ends work on this entry. Removals already made are kept.
        try {
            // Follows the first DESCRIPTION_LIST and its first DESCRIPTION, and collects every
            // ADDRESS_LIST under that DESCRIPTION.
            List addressListNodes = node
                    .getChild(NODE_DESCRIPTION_LIST)
                    .getChild(NODE_DESCRIPTION)
                    .getChilds(NODE_ADDRESS_LIST);

            // Null means the DESCRIPTION has no ADDRESS_LIST, so there is nothing to remove.
            if (addressListNodes != null) {
                Iterator i = addressListNodes.iterator();

                while (i.hasNext()) {
                    TNSNode addrListNode = (TNSNode) i.next();
                    TNSNode keyNode = addrListNode.getChild(NODE_ADDRESS)
                            .getChild(NODE_KEY);
                    if (keyNode == null) {
                        continue;
                    }
                    // Takes the value leaf under KEY: the first name group that the child map
                    // yields, and the first node in that group.
                    TNSNode valueNode = (TNSNode) ((List) keyNode
                            .getChildrenIterator().next()).get(0);
                    // The name is upper-cased before the comparison, so key values such as extproc
                    // or ExtProc also match.
                    if (valueNode.getName().toUpperCase().equals(EXTPROC)) {
                        // getChilds returns the node's own list, so this removal deletes the
                        // ADDRESS_LIST from the tree itself.
                        i.remove();
                    }
                }

            }
        } catch (NullPointerException ex) {
            //
            // error ignored
            //
        }
    }

    /**
     * this method looks or a child node with the name "SID_LIST" with childs
     * nodes with names "SID_DESC" with childs nodes with name "SID_NAME". If
     * this "SID_NAME" child noed has a child node name ignore case the name
     * "EXTPROC" the this "SID_NAME" childs "SID_DESC" will be removed
     * 
     * @param node
     */
    private static void editSIDListNode(TNSNode node) {
        // Same lookup and NullPointerException handling as editListenerNode, applied to
        // SID_LIST/SID_DESC/SID_NAME; a SID_DESC without a SID_NAME is passed over.
        try {
            // Collects every SID_DESC under the entry's first SID_LIST.
            List descNodes = node
                    .getChild(NODE_SID_LIST)
                    .getChilds(NODE_SID_DESC);

            if (descNodes != null) {
                Iterator i = descNodes.iterator();

                while (i.hasNext()) {
                    TNSNode descNode = (TNSNode) i.next();
                    TNSNode sidNameNode = descNode.getChild(NODE_SID_NAME);
                    if (sidNameNode == null) {
                        continue;
                    }
                    // The value leaf under SID_NAME, picked the same way as the KEY value in
                    // editListenerNode.
                    TNSNode valueNode = (TNSNode) ((List) sidNameNode
                            .getChildrenIterator().next()).get(0);
                    // The comparison is case-insensitive through toUpperCase; a match removes the
                    // whole SID_DESC from the node's own list.
                    if (valueNode.getName().toUpperCase().equals(EXTPROC)) {
                        i.remove();
                    }
                }

            }
        } catch (NullPointerException ex) {
            //
            // error ignored
            //
        }
    }

    /**
     * The order of steps matters. The whole file is parsed first, and the parser closes the reader
     * at end of file. Only then is the writer opened, which renames the original file.
     */
    private static void editSettings(String targetDir, String oracleHome) throws Exception {
        TNSParser parser = new TNSParser(getTNSFileReader(targetDir));
        TNSTree tree = parser.parse();

        // removeEntry drops every top-level stub with this name, so duplicate listener entries all
        // disappear.
        if (tree.containsEntry(EXT_PRC_LISTENER_NAME)) {
            tree.removeEntry(EXT_PRC_LISTENER_NAME);
        }
        if (tree.containsEntry(SID_LIST_EXT_PRC_LISTENER_NAME)) {
            tree.removeEntry(SID_LIST_EXT_PRC_LISTENER_NAME);
        }
        // Runs before the new entries are added; otherwise their own EXTPROC KEY and SID_NAME
        // would be stripped again.
        clearOtherExtprocNodes(tree);
        // The new entries are appended after all existing lines, so they end up at the end of the
        // file.
        tree.addStubNode(createListenerNode());
        tree.addStubNode(createSIDListNode(oracleHome));

        TNSSerializer ser = new TNSSerializer(getTNSFileWriter(targetDir));
        ser.serialize(tree);
    }

    /**
     * Fails with FileNotFoundException when listener.ora is missing, before any parsing starts.
     */
    private static BufferedReader getTNSFileReader(String targetDir) throws Exception {
        File file = new File(targetDir, "listener.ora");
        if (!file.exists()) {
            throw new FileNotFoundException("listener.ora file not found in "
                    + targetDir);
        }
        return new BufferedReader(new FileReader(file));
    }

    /**
     * Moves the current listener.ora to listener.directinfo and returns a writer for a new, empty
     * listener.ora.
     */
    private static Writer getTNSFileWriter(String targetDir) throws Exception {
        File org = new File(targetDir, "listener.ora");
        File bak = new File(targetDir, "listener.directinfo");

        if (!org.exists()) {
            throw new FileNotFoundException("listener.ora file not found in "
                    + targetDir);
        }

        // Any backup from an earlier run is deleted first, so only the most recent original is
        // kept.
        if (bak.exists()) {
            bak.delete();
        }
        //
        // keep the original file as back up.
        //
        if (!org.renameTo(bak)) {
            throw new IOException("listener.ora could not be renamed to " + bak);
        }
        org = new File(targetDir, "listener.ora");

        // FileWriter creates the new file with the platform's default encoding.
        return new FileWriter(org);
    }

    /**
     * args[0] is the directory that holds listener.ora, and args[1] is the oracle home. With fewer
     * than two arguments, main prints the usage and exits with status 1. An exception from
     * editSettings is printed, and main then returns normally.
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            printUsage();
            System.exit(1);
        }

        try {
            editSettings(args[0], args[1]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void printUsage() {
        System.out.println("editListner <listener.ora directory>");
        System.out.println("            <oracle home directory>");
    }
}
