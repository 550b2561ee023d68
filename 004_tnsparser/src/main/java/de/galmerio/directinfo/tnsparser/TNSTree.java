/*
 * Holds a parsed file as an ordered list of top-level stubs (blank lines, comment lines and
 * entries) together with a name index of the entries. addStubNode appends to the list and indexes
 * entries by name. When two entries share a name, the later one replaces the earlier in the index,
 * but both stay in the list; removeEntry then drops both. TNSSerializer writes the list back in
 * the same order.
 */
package de.galmerio.directinfo.tnsparser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TNSTree {

    private HashMap _entriesMap;
    private List _rootStub = new LinkedList();

    public TNSTree() {
        _entriesMap = new HashMap();
    }

    public void _UT_printStub() {
        System.out.println(_rootStub);
    }

    /**
     * Builds a DESCRIPTION with ADDRESS_LIST/ADDRESS (HOST, PORT, PROTOCOL) and CONNECT_DATA, then
     * appends it to the end. A null serviceName writes SID with the sid value. Otherwise it writes
     * SERVICE_NAME with serviceName, and sid is not used.
     */
    public void addEntry(String name, String host, String port, String protocol, String serviceName, String sid) {
        TNSNode node = new TNSNode(name, TNSNode.TYPE_ENTRY);
        // CONNECT_DATA is chained onto DESCRIPTION, not onto ADDRESS_LIST, so the two are
        // siblings.
        node.addChild(new TNSNode(KeyWords.DESCRIPTION, TNSNode.TYPE_ENTRY)
                .addChild(new TNSNode(
                        KeyWords.ADDRESS_LIST, TNSNode.TYPE_ENTRY)
                        .addChild(new TNSNode(KeyWords.ADDRESS, TNSNode.TYPE_ENTRY)
                                .addChild(new TNSNode(KeyWords.HOST, TNSNode.TYPE_ENTRY).addChild(new TNSNode(
                                        host, TNSNode.TYPE_ENTRY)))
                                .addChild(new TNSNode(KeyWords.PORT, TNSNode.TYPE_ENTRY).addChild(new TNSNode(
                                        port, TNSNode.TYPE_ENTRY)))
                                .addChild(new TNSNode(KeyWords.PROTOCOL, TNSNode.TYPE_ENTRY).addChild(new TNSNode(
                                        protocol,
                                        TNSNode.TYPE_ENTRY)))))
                .addChild(
                        new TNSNode(KeyWords.CONNECT_DATA, TNSNode.TYPE_ENTRY)
                                .addChild(new TNSNode(serviceName == null ? KeyWords.SID : KeyWords.SERVICE_NAME,
                                        TNSNode.TYPE_ENTRY)
                                        .addChild(new TNSNode(serviceName == null ? sid : serviceName, TNSNode.TYPE_ENTRY))
                                )));
        addStubNode(node);
    }

    public void addStubNode(TNSNode node) {
        _rootStub.add(node);
        // Only entries go into the index; blank and comment stubs can only be reached through the
        // iterator.
        if (node.getType() == TNSNode.TYPE_ENTRY) {
            _entriesMap.put(node.getName(), node);
        }
    }

    public void addStubNode(String name, int type) {
        addStubNode(new TNSNode(name, type));
    }

    public boolean containsEntry(String name) {
        return getEntry(name) != null;
    }

    public TNSNode getEntry(String name) {
        return (TNSNode) _entriesMap.get(name);
    }

    public Iterator getStubIterator() {
        return _rootStub.iterator();
    }

    /**
     * TNSNode.equals compares names, so every stub with that name is removed, not only the indexed
     * node.
     */
    public void removeEntry(String name) {
        TNSNode entry = getEntry(name);

        if (entry != null) {
            // The removal is by name through TNSNode.equals, so every stub with that name goes,
            // whatever its type.
            _rootStub.removeAll(Collections.singleton(entry));
            _entriesMap.remove(name);
        }
    }

}
