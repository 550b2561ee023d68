/*
 * Writes a TNSTree back as text. Blank and comment stubs are written verbatim. Each entry is
 * written as "name =" followed by its descriptor, indented in steps of four spaces, with CRLF line
 * ends. serialize closes the writer when it is done, so one serializer writes one tree.
 */
package de.galmerio.directinfo.tnsparser;

import java.io.Writer;
import java.util.Iterator;
import java.util.List;

public class TNSSerializer {

    private static final String CLOSE_BRA = ")";
    private static final String EQ = "=";
    private static final String NEW_LINE = "\r\n";
    private static final String OPEN_BRA = "(";
    private static final String SPACE = " ";
    private Writer _writer;

    public TNSSerializer(Writer w) {
        _writer = w;
    }

    public void serialize(TNSTree tree) throws Exception {
        Iterator i = tree.getStubIterator();
        while (i.hasNext()) {
            TNSNode node = (TNSNode) i.next();

            if (node.getType() != TNSNode.TYPE_ENTRY) {
                write(node.getName());
                write(NEW_LINE);
                continue;
            }

            withSpace(node.getName());
            write(EQ);
            write(NEW_LINE);
            // Only the first child of the entry is written, which starts at an indent of 4.
            serializeEntry((TNSNode) ((List) node.getChildrenIterator().next()).get(0), 4);
            write(NEW_LINE);
        }
        _writer.flush();
        _writer.close();
    }

    private void serializeEntry(TNSNode node, int pos) throws Exception {
        tab(pos);
        write(OPEN_BRA);
        withSpace(node.getName());

        if (node.hasChilren()) {
            withSpace(EQ);

            // With more than one distinct child name, every child goes on its own deeper line, and
            // the closing parenthesis gets its own line at this node's indent.
            if (node.hasMultipleChildren()) {
                write(NEW_LINE);
                Iterator i = node.getChildrenIterator();
                while (i.hasNext()) {
                    List list = (List) i.next();
                    Iterator listIterator = list.iterator();

                    while (listIterator.hasNext()) {
                        TNSNode childNode = (TNSNode) listIterator.next();
                        serializeEntry(childNode, pos + 4);
                    }
                }
                tab(pos);
                write(CLOSE_BRA);
            } else {
                Iterator i = node.getChildrenIterator();
                List list = (List) i.next();
                TNSNode childNode = null;

                for (int j = 0; j < list.size(); j++) {
                    childNode = (TNSNode) list.get(j);
                    if (childNode.hasChilren()) {
                        write(NEW_LINE);
                        serializeEntry(childNode, pos + 4);

                        tab(pos);
                    } else {
                        write(childNode.getName());
                    }
                }
                write(CLOSE_BRA);
            }
        } else {
            write(CLOSE_BRA);
        }
        write(NEW_LINE);
    }

    /**
     * Writes pos spaces, for example 8 for a node two levels below the entry.
     */
    private void tab(int pos) throws Exception {
        for (int i = 0; i < pos; i++) {
            _writer.write(SPACE);
        }
    }

    private void withSpace(String s) throws Exception {
        _writer.write(s);
        _writer.write(SPACE);
    }

    private void write(String s) throws Exception {
        _writer.write(s);
    }
}
