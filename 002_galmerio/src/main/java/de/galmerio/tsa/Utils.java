package de.galmerio.tsa;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import oracle.sql.BLOB;

/**
 * Utility class. Methods are static
 */
public class
Utils
{
    // path to debug log file, if it is null, logging to file is turned off
    private static String DBG_LOG_PATH        = null;

    /**
     * Exactly two fraction digits and no grouping separators. For example, 1234.5 becomes
     * "1234.50". The decimal separator follows the default locale.
     */
    private static NumberFormat NF0DOT00      = null;

    static
    {
        // create number format for 0.00
        NF0DOT00 = NumberFormat.getNumberInstance();
        NF0DOT00.setMaximumFractionDigits(
                2);
        NF0DOT00.setMinimumFractionDigits(
                2);
        NF0DOT00.setGroupingUsed(
                false);
    }

    /**
     * Private so the all-static class is never instantiated.
     */
    private
    Utils()
    {
    } // end Utils()

    /**
     * Encodes the spaces in the URL and adds the "http://" prefix if missing.
     * 
     * @param s the URL to be processed.
     * 
     * @return - processed URL
     */
    static String
    preparedURL(
            String s)
    {
        String tmpS = encodedUrl(
                s);
        if (!tmpS
                .startsWith(
                        "http://") && !tmpS.startsWith("https://"))
        {
            return "http://" + tmpS;
        }
        else
        {
            return tmpS;
        }
    }

    /**
     * Cuts the URL after the last '/' if the last part contains a '.'.
     * 
     * @param link -- URL to be processed.
     * 
     * @return - processed URL
     */
    public static String
    prepareLinkForAddSubLink(
            String link)
    {
        int lastSlash = -1;
        int lastDot = -1;
        String prcLnk = link;
        lastSlash = prcLnk
                .lastIndexOf(
                        "/");
        if (lastSlash != -1 && lastSlash > 7)
        {
            lastDot = prcLnk
                    .lastIndexOf(
                            ".");
            if (lastDot != -1 && lastDot > lastSlash)
            {
                prcLnk = prcLnk
                        .substring(
                                0,
                                lastSlash + 1);
            }
        }
        return prcLnk;
    }

    /**
     * Gets the upper dir of the passed as parameter URL.
     * 
     * @param url -- URL to process
     * 
     * @return -- the upper dir
     */
    public static String
    getUpperDir(
            String url)
    {
        int slashCount = 0;
        String newURL = url;
        int chi = 0;
        loop: for (chi = (url.toCharArray()).length - 1; chi >= 0; chi--)
        {
            if ((url.toCharArray()[chi] == '/'))
            {
                slashCount = slashCount + 1;
            }
            if (slashCount == 2)
            {
                newURL = url.substring(
                        0,
                        chi + 1);
                break loop;
            }
        }
        if (chi > 6)
        {
            return newURL;
        }
        else
        {
            return url;
        }
    }

    /**
     * Checks is link in URL format.
     * 
     * @param link -- the URL to check
     * @return - true -- the URL has a valid format
     */
    public static boolean
    isExternalURL(
            String link)
    {
        if (!link
                .startsWith(
                        "http://www.") && !link
                .startsWith(
                        "http://") && !link
                .startsWith(
                        "www."))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Gets the domain part of the passed URL.
     * 
     * @param url - URL to be processed.
     * 
     * @return -- calculated result
     */
    public static String
    getDomainFromURL(
            String url)
    {
        String domain = null;
        String urlTmp = null;
        int dotCount = 0;
        int chi = 0;
        // Null input gives null. Otherwise the input is lowercased, one known prefix is stripped,
        // and the text is cut at the first '/'.
        if (url == null)
        {
            return domain;
        }
        urlTmp = url
                .trim(
                        )
                .toLowerCase(
                        );
        int index = -1;
        if (urlTmp
                .startsWith(
                        "http://www."))
        {
            index = urlTmp
                    .indexOf(
                            "/",
                            11);
            if (index != -1)
            {
                urlTmp = urlTmp
                        .substring(
                                11,
                                index);
            }
            else
            {
                urlTmp = urlTmp
                        .substring(
                                11);
            }
        }
        else if (urlTmp
                .startsWith(
                        "http://"))
        {
            index = urlTmp
                    .indexOf(
                            "/",
                            7);
            if (index != -1)
            {
                urlTmp = urlTmp
                        .substring(
                                7,
                                index);
            }
            else
            {
                urlTmp = urlTmp
                        .substring(
                                7);
            }
        }
        else if (urlTmp
                .startsWith(
                        "www."))
        {
            index = urlTmp
                    .indexOf(
                            "/",
                            4);
            if (index != -1)
            {
                urlTmp = urlTmp
                        .substring(
                                4,
                                index);
            }
            else
            {
                urlTmp = urlTmp
                        .substring(
                                4);
            }
        }
        else
        {
            index = urlTmp
                    .indexOf(
                            "/",
                            0);
            if (index != -1)
            {
                urlTmp = urlTmp
                        .substring(
                                0,
                                index);
            }
        }
        domain = urlTmp;
        index = -1;
        loop: for (chi = (domain
                .toCharArray(
                        )).length - 1; chi >= 0; chi--)
        {
            if ((domain
                    .toCharArray(
                            )[chi] == '.'))
            {
                dotCount = dotCount + 1;
            }
            if (dotCount == 2)
            {
                index = chi;
                break loop;
            }
        }
        if (index != -1)
        {
            return domain
                    .substring(
                            index + 1);
        }
        else
        {
            return domain;
        }
    }

    /**
     * Checks is passed as parameter URL valid, using HTTP response code.
     * 
     * @param url --
     *            URL to be checked.
     * @param check -- if true, the content stream of the URL is opened as
     *            well
     * @return boolean <br>
     *         true -- if URL so valid else not valid
     */
    public static boolean
    isValidURL(
            String url
            , boolean check
            )
    {
        BufferedInputStream in = null;
        HttpURLConnection urlConn = null;
        try
        {
            // Only 200 to 206 count as success, the same set as isValidResponse.
            urlConn = Connection
                    .getConnection(
                            url
                            );
            int responseCode = urlConn
                    .getResponseCode(
                            );
            if (responseCode != 200 && responseCode != 201 && responseCode != 202 && responseCode != 203 && responseCode != 204 &&
                    responseCode != 205 && responseCode != 206)
            {
                return false;
            }
        } catch (Exception ex)
        {
            // An unknown host always fails, and so does any other exception with check=false.
            // With check=true it then depends on whether urlConn was obtained and the stream
            // opens.
            if (ex instanceof UnknownHostException || !check)
            {
                return false; // Do this immediately!
            }
        }
        // With check=true the content stream is opened as well. An IOException there makes the
        // result false.
        if(check){
        try
        {
            if (urlConn != null)
            {
                in = new BufferedInputStream(
                        Connection
                                .getURL(
                                        url
                                        )
                                .openStream(
                                        ));
                in.close();
            }
            else
            {
                return false;
            }
        } catch (IOException ioex)
        {
            try
            {
                if (in != null)
                {
                    in
                            .close(
                                    );
                    in = null;
                }
            } catch (IOException ioeex)
            {
                return false;
            }
            return false;
        }
        }//if
        return true;
    }

    /**
     * Checks is specified host (domain) included.
     * 
     * @param host --
     *            the domain to check.
     * @param included --
     *            list of includet hosts.
     * @return boolean <br>
     *         true -- if host is included
     */
    public static boolean
    isDomainIncluded(
            String host,
            Collection included)
    {
        // A null or empty list means every host is included.
        if (included == null || included
                .isEmpty(
                        ))
        {
            return true;
        }
        Iterator it = included
                .iterator(
                        );
        boolean result = false;
        String url = null;
        while (it
                .hasNext(
                        ))
        {
            url = (String) it
                    .next(
                            );
            if (host
                    .equalsIgnoreCase(
                            Utils
                                    .getDomainFromURL(
                                            url)))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Checks is specified host (domain) excluded.
     * 
     * @param host --
     *            the domain to check.
     * @param excluded --
     *            list of excluded hosts.
     * @return boolean <br>
     *         true -- if host is excluded
     */
    public static boolean
    isDomainExcluded(
            String host,
            Collection excluded)
    {
        // A null or empty list means no host is excluded.
        if (excluded == null || excluded
                .isEmpty(
                        ))
        {
            return false;
        }
        Iterator it = excluded
                .iterator(
                        );
        boolean result = false;
        String url = null;
        while (it
                .hasNext(
                        ))
        {
            url = (String) it
                    .next(
                            );
            if (host
                    .equalsIgnoreCase(
                            Utils
                                    .getDomainFromURL(
                                            url)))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Replaces the spaces in the link with "%20".
     * 
     * @param link -- link to be encoded.
     * @return -- result
     */
    public static String
    encodedUrl(
            String link)
    {
        String encodedLink = null;
        // Null gives null. Only the space character is changed, so "a b" becomes "a%20b". All
        // other characters are copied as they are.
        if (link != null)
        {
            char[] ch = link
                    .toCharArray(
                            );
            StringBuffer linkBuffer = new StringBuffer(
                    );
            for (int ii = 0; ii < link
                    .length(
                            ); ii++)
            {
                if (ch[ii] == ' ')
                {
                    linkBuffer
                            .append(
                                    "%20"); // 32
                }
                else
                {
                    linkBuffer
                            .append(
                                    ch[ii]);
                }
            }
            encodedLink = linkBuffer
                    .toString(
                            );
        }
        return encodedLink;
    }

    /**
     * Check is link for successful respond
     * 
     * @param code -- the value to be checked
     * @return boolean
     * <ul>
     * <li>true-- the value is success respond
     * </ul>
     */
    public static boolean
    isValidResponse(
            int code)
    {
        return (code == 200 || code == 201 || code == 202 || code == 203 || code == 204 || code == 205 || code == 206);
    }

    /**
     * Gets the host section of the passed URL.
     * 
     * @param url -- URL to be processed
     * @return -- the host section of the URL
     * @throws MalformedURLException -- if the URL is not valid
     */
    public static String
    getURLHost(
            String url)
            throws MalformedURLException
    {
        // Throws MalformedURLException for a missing or unknown protocol. The host excludes port
        // and path.
        return (new URL(
                url))
                .getHost(
                        );
    }

    /**
     * Transfers data from BLOB to selected file.
     * 
     * @param blob -- the source BLOB
     * @param path -- the destination file
     * @throws Exception
     */
    public static void
    writeBlobToFile(
            BLOB blob,
            String path)
            throws Exception
    {
        int length = 0;
        // Rejects null before any file is created. An existing file at path is overwritten.
        if (blob == null)
        {
            throw new Exception(
                    "blob is null");
        }
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new BufferedInputStream(
                    blob
                            .getBinaryStream(
                                    ));
            out = new BufferedOutputStream(
                    new FileOutputStream(
                            path));
            byte[] buffer = new byte[1000];
            // Copies in 1000-byte chunks until read returns -1 at end of stream, or 0.
            while ((length = in
                    .read(
                            buffer)) > 0)
            {
                out
                        .write(
                                buffer,
                                0,
                                length);
            }
        } finally
        {
            // The output is closed before the input. Errors from either close are ignored.
            try
            {
                if (out != null)
                {
                    out
                            .close(
                                    );
                }
            } catch (Exception e)
            {
            }
            try
            {
                if (in != null)
                {
                    in
                            .close(
                                    );
                }
            } catch (Exception e)
            {
            }
        }
    }

    public static void
    dbLog(
            java.sql.Connection conn,
            String msg,
            String code,
            String typ)
    {
        // The file copy is written first. It does nothing unless setLogPath gave a non-null path.
        // A failing database call is ignored and the statement is still closed.
        Utils
                .fileLog(
                        msg);
        PreparedStatement pstmt = null;
        try
        {
            pstmt = conn
                    .prepareStatement(
                            "begin debug_log.Log(?, ?, ?); end;");
            pstmt
                    .setString(
                            1,
                            msg);
            pstmt
                    .setString(
                            2,
                            code);
            pstmt
                    .setString(
                            3,
                            typ);
            pstmt
                    .execute(
                            );
        } catch (SQLException e)
        {
            // ignore this exception
        } finally
        {
            try
            {
                if (pstmt != null)
                {
                    pstmt
                            .close(
                                    );
                }
            } catch (SQLException e)
            {
            }
        }
    }

    /**
     * Logs passed as a parameter text to file with name which is determined by
     * the DBG_LOG_PATH property. This method will work only if DBG_LOG_PATH is
     * not null. In current
     * implementation where this method is called we use DBG_LOG_PATH== null to
     * turn it off. This method is thread safe.
     * @param msg -- text to log
     */
    public static synchronized void
    fileLog(
            String msg)
    {
        // File logging is disabled while the path is null. Synchronized on the class together with
        // fileLog(Exception) and setLogPath, so concurrent writers never interleave and never see
        // the path change mid-write.
        if (DBG_LOG_PATH == null)
        {
            return;
        }
        RandomAccessFile fw = null;
        try
        {
            // Opened per call in "rw" mode, which creates the file if needed. Each line is
            // Date.toString(), a space, msg and CRLF, encoded in the platform default charset.
            fw = new RandomAccessFile(
                    DBG_LOG_PATH,
                    "rw");
            // we will have log record after the end of the file, so move pointer
            // at the end
            fw
                    .seek(
                            fw
                                    .length(
                                            ));
            fw
                    .write(
                            (String.
                                    valueOf(
                                            new Date(
                                                    ))
                                    + " " + msg + "\r\n"
                                    )
                                    .getBytes(
                                            ));
            fw
                    .close(
                            );
        } catch (Exception e)
        {
            try
            {
                fw
                        .close(
                                );
            } catch (Exception xx)
            {
            }
        } finally
        {
            try
            {
                fw
                        .close(
                                );
            } catch (Exception x)
            {
            }
        }
    }

    /**
     * Logs exception text to file with name which is determined by the
     * DBG_LOG_PATH property. This method will work only if DBG_LOG_PATH is not
     * null. In current implementation where this method is called we use
     * DBG_LOG_PATH== null to turn it off.
     * This method is thread safe.
     * @param e -- exception to log
     */
    public static synchronized void
    fileLog(
            Exception e)
    {
        // Writes the full stack trace without a timestamp. Failures here are printed to stderr
        // instead of being raised.
        if (DBG_LOG_PATH == null)
        {
            return;
        }
        try
        {
            StringWriter sw = new StringWriter(
                    );
            PrintWriter pw = new PrintWriter(
                    sw);
            e
                    .printStackTrace(
                            pw);
            RandomAccessFile fw = new RandomAccessFile(
                    DBG_LOG_PATH,
                    "rw");
            // we will have log record after the end of the file, so move pointer
            // at the end
            fw
                    .seek(
                            fw
                                    .length(
                                            ));
            fw
                    .write((sw
                            .getBuffer(
                                    )
                            .toString(
                                    ))
                            .getBytes(
                                    ));
            fw
                    .close(
                            );
            pw
                    .close(
                            );
        } catch (Exception x)
        {
            x
                    .printStackTrace(
                            );
        }
    }

    /**
     * Formats number to string using 0.00 format.
     * 
     * @param n -
     *            number to be formatted
     * @return formatted number
     */
    public static String
    formatNumber(
            double n)
    {
        // NaN is returned as literal text rather than being passed to the formatter.
        if (Double
                .isNaN(
                        n))
        {
            return "NaN";
        }
        // Rebuilds the same two-digit format if the field is ever null.
        if (NF0DOT00 == null) // shouldn't happen, but
        {
            // create number format for 0.00
            NF0DOT00 = NumberFormat
                    .getNumberInstance(
                            );
            NF0DOT00
                    .setMaximumFractionDigits(
                            2);
            NF0DOT00
                    .setMinimumFractionDigits(
                            2);
            NF0DOT00
                    .setGroupingUsed(
                            false);
        }
        // Rounds half-even. For example, 3.14159 becomes "3.14", 2 becomes "2.00", and 0.125
        // becomes "0.12".
        return NF0DOT00
                .format(
                        n);
    }

    /**
     * Substracts string of given length.
     * 
     * @param s --
     *            string to be substracted
     * @param length -
     *            length of substracted string
     * @return result
     */
    public static String
    subString(
            String s,
            int length)
    {
        // Returns s unchanged for null, "", length <= 0, or length >= s.length(). Otherwise
        // returns the first length characters, so ("abcdef", 3) gives "abc".
        if (s == null || s
                .length(
                        ) == 0 || length <= 0 || length >= s
                .length(
                        ))
        {
            return s;
        }
        else
        {
            return s
                    .substring(
                            0,
                            length);
        }
    }

    /**
     * Transforms exception stacktrace to String.
     * 
     * @param e - exception
     * @return stacktrace
     */
    public static String
    getStack(
            Exception e)
    {
        // "UNKNOWN" is returned only if closing the writer throws an IOException.
        String stack = "UNKNOWN";
        try
        {
            StringWriter sw = new StringWriter(
                    );
            PrintWriter pw = new PrintWriter(
                    sw);
            e
                    .printStackTrace(
                            pw);
            stack = sw
                    .toString(
                            );
            sw
                    .close(
                            );
        } catch (IOException ioex)
        {
        }
        return stack;
    }

    /**
     * Sets log file path. If 'deleteCondition' is true the log file is
     * deleted, otherwise the file is left untouched.
     * 
     * @param newDbgLogPath -
     *            path to new debug log
     * @param deleteCondition -
     *            condition for deletion
     */
    public static synchronized void
    setLogPath(
            String newDbgLogPath,
            boolean deleteCondition)
    {
        // A null path turns file logging off. The delete attempt then throws inside the try and is
        // ignored. A failed delete is ignored as well.
        DBG_LOG_PATH = newDbgLogPath;
        if (deleteCondition)
        {
            try
            {
                new File(
                        DBG_LOG_PATH)
                        .delete(
                                );
            } catch (Exception x)
            {
            }
        }
    }

    public static void
    main(
            String[] args)
            throws SQLException
    {
        // A length past the end returns the string unchanged, so this prints "abcd abcd".
        String s = "abcd";
        System.out.println(
                s + " " + Utils
                        .subString(
                                s,
                                5));
    }
}
