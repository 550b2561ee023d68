package oracle.context.isearch.activation;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * A remote interface that declares the method for launching a local crawler.
 */
public interface ActivatableCrawlerLauncherInterface extends Remote
{

    /**
     * Every remote method must declare RemoteException, so callers must handle a failed or lost
     * connection to the launcher.
     */
    public Hashtable launchLocalCrawler(String     source,
                                        String     loginId,
                                        boolean    isResume,
				        String     crawlListFile,
				        String     configFile,
				        String     passwd,
				        String     conFilters)
      throws RemoteException;

}
