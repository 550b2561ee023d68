/*
 * Tree node for a parsed TNS file. A node's name is either a keyword or a value, and its children
 * are grouped by name in a HashMap of lists, so the order of different child names does not follow
 * the file. addChild returns the node itself, which lets whole trees be built in one chained
 * expression. getChild returns the first node of a name, and getChilds returns the node's own
 * list, which callers such as ListenerProcessor change in place.
 */
package de.galmerio.directinfo.tnsparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class represent a leve (node) in a tree.
 */
public class TNSNode {

    public final static int TYPE_COMMENT = 1;

    public final static int TYPE_EMPTY = 0;

    public final static int TYPE_ENTRY = 2;

    /**
     * Counts single child nodes; addChild and removeChild keep it in step with the lists.
     */
    private int _childCnt = 0;

    /**
     * Maps a child name to the list of children with that name, in the order they were added.
     */
    private HashMap _childs = new HashMap();

    private String _name;

    private int _type;

    public TNSNode(String name, int type) {
        _name = name;
        _type = type;
    }

    public TNSNode addChild(TNSNode child) {
        List childrenList = getChildrenList(child.getName());

        if (childrenList == null) {
            childrenList = new ArrayList();
            _childs.put(child.getName(), childrenList);
        }
        childrenList.add(child);

        _childCnt++;

        return this;
    }

    /**
     * Two nodes are equal when their names are equal; TNSTree.removeEntry depends on this.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        return ((TNSNode) o).getName().equals(getName());
    }

    public TNSNode getChild(String name) {
        List childrenList = getChilds(name);
        if (childrenList == null) {
            return null;
        }

        return (TNSNode) childrenList.get(0);
    }

    /**
     * Counts distinct child names, not nodes: two ADDRESS children count as 1.
     */
    public int getChildrenAmount() {
        return _childs.size();
    }

    public Iterator getChildrenIterator() {
        return _childs.values().iterator();
    }

    private List getChildrenList(String name) {
        return (List) _childs.get(name);
    }

    public List getChilds(String name) {
        List childrenList = getChildrenList(name);

        if (childrenList == null) {
            return null;
        }
        return childrenList;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return _name;
    }

    /**
     * @return Returns the type.
     */
    public int getType() {
        return _type;
    }

    public boolean hasChilren() {
        return getChildrenAmount() > 0;
    }

    public boolean hasMultipleChildren() {
        return getChildrenAmount() > 1;
    }

    public void removeChild(String name) {
        List removed = (List) _childs.remove(name);
        if (removed != null) {
            _childCnt -= removed.size();
        }
    }

    /**
     * Removes every child named oldName and adds one new, childless node named newName, which
     * takes the type of the first old child.
     */
    public void replaceChild(String oldName, String newName) {
        TNSNode old = getChild(oldName);

        if (old == null) {
            return;
        }

        int type = old.getType();
        removeChild(oldName);
        addChild(new TNSNode(newName, type));
    }

    public String toString() {
        return getName();
    }
}
