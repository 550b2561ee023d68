package de.galmerio.directinfo.tnsparser;

import java.io.BufferedReader;

/**
 * This class represent a parser for tns files.
 */
public class TNSParser {

    private boolean _eof = false;

    private String _line;

    private int _lineLength;

    /**
     * Parentheses opened and not yet closed. Inside them a blank line does not end the entry.
     */
    private int _open = 0;

    private int _pos = 0;

    private BufferedReader _reader;

    public TNSParser(BufferedReader reader) throws Exception {
        _reader = reader;
    }

    /**
     * A return of 0 marks end of input or an empty line, and it stops every scanning loop.
     */
    private char getChar(boolean inc) throws Exception {
        if (_eof || _line.length() == 0) {
            return 0;
        }

        char ch = _line.charAt(_pos);

        if (inc) {
            nextChar();
        }

        return ch;
    }

    /**
     * The name is collected up to '=', ')' or 0, with '(' skipped (and counted as open) and spaces
     * and tabs dropped by nextChar.
     * For "(HOST = db1)" this yields HOST with the child db1.
     */
    private TNSNode getEntryNode() throws Exception {
        TNSNode node = null;
        char ch;
        StringBuffer buff = new StringBuffer();

        while ((ch = getChar(false)) != 0 && ch != '=' && ch != ')') {
            if (ch != '(') {
                buff.append(ch);
            } else {
                _open++;
            }
            nextChar();
        }
        node = new TNSNode(buff.toString(), TNSNode.TYPE_ENTRY);

        // After '=', one child is parsed for each following '(', and then the closing ')' is
        // consumed. A value follows '=', so blank lines right after it are skipped too.
        if (ch == '=') {
            _open++;
            nextChar();
            _open--;

            char ch1;
            do {
                node.addChild(getEntryNode());
            } while ((ch1 = getChar(false)) != 0 && ch1 == '(');

            if (ch1 == ')' || Character.isSpaceChar(ch1)) {
                if (ch1 == ')') {
                    _open--;
                }
                nextChar();
            }
        }

        return node;
    }

    private void nextChar() throws Exception {

        // At the last character of a line (or on an empty one), reading moves to the next line.
        // Spaces and tabs are skipped recursively, so a value may continue on the next line, and so
        // are blank lines while a parenthesis is open.
        if (_line == null || _pos >= _lineLength - 1) {
            readNextLine();
        } else {
            _pos++;
        }

        char ch = getChar(false);

        if (Character.isSpaceChar(ch) || ch == '\t' || (_open > 0 && !_eof && _lineLength == 0)) {
            nextChar();
        }
    }

    public TNSTree parse() throws Exception {
        String trimedLine = null;
        TNSNode node = null;
        TNSTree tree = new TNSTree();

        readNextLine();

        while (!_eof) {

            trimedLine = _line.trim();

            if (trimedLine.length() == 0) {
                tree.addStubNode(_line, TNSNode.TYPE_EMPTY);
                readNextLine();
                continue;
            }

            if (trimedLine.startsWith("#")) {
                tree.addStubNode(_line, TNSNode.TYPE_COMMENT);
                readNextLine();
                continue;
            }

            // A line holding only ")" closes an entry and is dropped.
            if (trimedLine.length() == 1 && trimedLine.charAt(0) == ')') {
                readNextLine();
                continue;
            }

            _open = 0;
            tree.addStubNode(getEntryNode());
        }

        return tree;
    }

    /**
     * The reader is closed at end of input, and any later calls do nothing.
     */
    private void readNextLine() throws Exception {

        if (_eof) {
            return;
        }

        _line = _reader.readLine();
        _pos = 0;

        if (_line == null) {
            _lineLength = 0;
            _eof = true;
            _reader.close();
        } else {
            _lineLength = _line.length();
        }
    }
}
