/*
 * String constants naming the keyword nodes of a connect descriptor. TNSTree.addEntry builds new
 * tnsnames entries from them, so changing a value changes the text that is written out.
 */
package de.galmerio.directinfo.tnsparser;

public class KeyWords {

    public static final String ADDRESS = "ADDRESS";

    public static final String ADDRESS_LIST = "ADDRESS_LIST";

    public static final String CONNECT_DATA = "CONNECT_DATA";

    public static final String DESCRIPTION = "DESCRIPTION";

    public static final String HOST = "HOST";

    public static final String PORT = "PORT";

    public static final String PROTOCOL = "PROTOCOL";

    public static final String SERVICE_NAME = "SERVICE_NAME";

    public static final String SID = "SID";

}
