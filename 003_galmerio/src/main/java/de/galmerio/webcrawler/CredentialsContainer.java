/*
 * Holds one parsed host or proxy login, with the scheme left at any scheme.
 */
package de.galmerio.webcrawler;

import org.apache.commons.httpclient.auth.AuthScope;

// CONSIDER: Reuse Commons HTTP Client Credentials class
public class CredentialsContainer
{
    String host;
    /**
     * -1 when the parsed credentials string left the port empty.
     */
    int port;
    String realm;
    String scheme = AuthScope.ANY_SCHEME;
    
    String userName;
    String password;

    CredentialsContainer(String host, int port, String userName, String password)
    {
        // Realm defaults to any realm when none is given.
        this(host, port, AuthScope.ANY_REALM, userName, password);
    }
    CredentialsContainer(String host, int port, String realm, String userName, String password)
    {
        this.host = host;
        this.port = port;
        this.realm = realm;
        this.userName = userName;
        this.password = password;
    }
}
