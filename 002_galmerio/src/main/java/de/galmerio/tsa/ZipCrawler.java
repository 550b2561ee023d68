/*
 * Registers the entries of one ZIP archive as documents in an Oracle database, or copies a single
 * entry out of an archive to disk, as a command-line tool whose exit status reports the outcome.
 * main picks the mode from the first argument: "crawl" runs startCrawling, which fills the
 * instance fields from the arguments and database settings and then calls crawl, where each entry
 * passes isExcluded before insertFileData stores it through a stored procedure. Any other first
 * argument runs retrieveFileFromZIP, which splits "<zip>;<entry>" and hands it to getFile and
 * saveToFile, with isWithinDir keeping every written path under the output directory. Both paths
 * return a status code that main passes to System.exit.
 */
package de.galmerio.tsa;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Holds the settings for one run in instance fields, which startCrawling must set before crawl is
 * called; the retrieval path uses none of them.
 */
public class ZipCrawler
{
  private static String VERSION = "1.0.0";
  
  /**
   * Path of the archive being crawled; it also becomes the prefix of every stored document path,
   * as "<zipContainerLocation>;<entryName>".
   */
  private String zipContainerLocation;
  /* number of table */
  private int tableNo;
  /* number of item_detail -> ID */
  private int itemDetailID;
  /**
   * Extension lists read from the database in startCrawling; isExcluded searches each one as plain
   * text, and a null list turns that check off.
   */
  private String includedExtensions;
  private String excludedExtensions;
  private String plainTextExtensions;
  private String notIndexableExtensions;
  
  /* used for the main processing */
  private Connection defConn;
  /* used for threads */ 
  private Connection threadConn;
  
  
	/**
	 * Leaves every field at its default; the static entry points fill them directly.
	 */
	public ZipCrawler() {
		
	}
	
  /**
   * Requires zipContainerLocation and defConn to be set. Each entry is committed on its own by
   * insertFileData, so entries stored before a failure stay stored.
   */
  public void crawl() throws ZipIOException
  {
    ZipFile zipFile = null;
    try
    {    
      /* Check if this zip file exists */
      File f = new File(zipContainerLocation);
      // A missing archive is reported with the ZIP_NOT_FOUND code, which startCrawling turns into
      // the exit status.
      if(!f.exists())
      {
        throw new ZipIOException(Constants.ZIP_NOT_FOUND
                                 ,"The specified ZIP file does not exists.");
      }
      
      zipFile = new ZipFile(f, ZipFile.OPEN_READ);
      Enumeration entries = zipFile.entries();
      
      ZipEntry entry = null;
      while(entries.hasMoreElements())
      {
        entry = (ZipEntry)entries.nextElement();
        // A null entry is skipped rather than allowed to fail the whole crawl.
        if(entry == null)
        {
          continue;
        }
        
        // check for extention
        if(isExcluded(entry.getName()))
        {
          continue;
        }
        
        // Failures inside insertFileData are logged and swallowed, so one bad entry does not stop
        // the loop.
        insertFileData(entry);
      }
    }
    catch(IOException e)
    {
      // The message names the archive path, so the file log and the database log show which
      // archive failed.
      String msg = new StringBuffer("IOException occured: ")
                  .append(this.zipContainerLocation)
                  .append(", error: ")
                  .append(e.getMessage())
                  .toString();
      
      Log.error(msg);
      Utils.dbLog(this.defConn, "Error in crawling zip file: "+msg, "ZCR", Constants.ERROR_MODE);
      // The cause is rethrown as IO_ERROR so startCrawling can return it as the exit code; the
      // close in finally still runs.
      throw new ZipIOException(Constants.IO_ERROR, msg);
    }
    finally
    {
      try
      {
        if(zipFile != null)
        {
          zipFile.close();
        }
      }
      catch(IOException e)
      {
        Log.error("Failed to close zip file:" + e.getMessage());
      }
    }
  }
  
  /**
   * Returns true when an entry should be skipped, judged only by the text after the last '.'. For
   * "docs/Report.PDF" the key is "pdf": it is skipped if an include list exists and lacks "pdf",
   * or if an exclude list contains it.
   */
  private boolean isExcluded(String fileName)
  {
    // get file extention
    if((fileName == null) || (fileName.equals("")))
    {
      // A null or empty name is always skipped.
      return true;
    }
    
    int lastIndexPoint = fileName.lastIndexOf('.');
    if(lastIndexPoint == -1)
    {
      // A name without a dot is never skipped, whatever the lists hold.
      return false;
    }
    
    fileName = fileName.substring(lastIndexPoint+1).toLowerCase();
    
    if(this.includedExtensions != null)
    {
      // indexOf searches the list as one string, so a key only needs to occur somewhere inside it.
      if(this.includedExtensions.indexOf(fileName) < 0)
      {
        return true;
      }
    }
    
    if(this.excludedExtensions != null)
    {
      if(this.excludedExtensions.indexOf(fileName) >= 0)
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Calls TS_MergeDocument.mergeDIDocument once per entry, binding parameters 2–8 in the order the
   * placeholders appear in the block built below. Parameter 1 receives the function's result.
   */
  private void insertFileData(ZipEntry entry)
  {
    CallableStatement cs = null;
    try
    {
      // Auto-commit is switched off so the explicit commit below closes the transaction for this
      // one entry.
      defConn.setAutoCommit(false);
      
      // merge document procedure
      StringBuffer buff = new StringBuffer("begin ? := TS_MergeDocument.mergeDIDocument(");
      buff.append(" ArchiveDocument ( "
                  +"documentType => 'Z',"
                  +"documentPath => ?,"
                  +"lastModified => ?,"
                  +"documentSize => ?,"
                  +"documentID => null, "
                  +"lastUpdated => ?, "
                  +"fileType => ?,"
                  +"error_code => 0, "
                  +"externalErrorCode => null, "
                  +"externalErrorMessage => null)")
           .append(",?,?,null); ").append("end;");
      
      cs = defConn.prepareCall(buff.toString());
      cs.registerOutParameter(1,java.sql.Types.CHAR);
      // The stored path joins archive and entry with ';', the same form that retrieveFileFromZIP
      // later splits to find the archive and the entry again.
      cs.setString(2, new StringBuffer(zipContainerLocation)
                      .append(";")
                      .append(entry.getName()).toString());
      // ZipEntry.getTime() is milliseconds since the epoch, or -1 when the entry has no time. It
      // fills both lastModified, as a timestamp, and lastUpdated, as a raw number in parameter 5.
      cs.setTimestamp(3, new Timestamp(entry.getTime()));
      // getSize() is -1 when the archive does not record the uncompressed size, and that value is
      // passed on unchanged.
      cs.setLong(4, entry.getSize());
      cs.setLong(5, entry.getTime());
      // fileType is 0 for a directory entry and 1 for a file.
      cs.setInt(6, entry.isDirectory()?0:1);
      cs.setInt(7, tableNo);
      cs.setInt(8,itemDetailID);
      
      cs.executeUpdate();
      
      defConn.commit();   
    }
    catch (Exception e)
    {
      // No rethrow: the error goes to the file log and the database log, and crawl continues with
      // the next entry.
      String msg = "Error on inserting file data: "+e.getMessage();
      Log.error(msg);
      Utils.dbLog(this.defConn, msg, "ZCR", Constants.ERROR_MODE);
    }
    finally
    {
      try
      {
        if(cs != null)
        {
          cs.close();
        }
      }
      catch (Exception e)
      {
        Log.error("Error on closing CallableStatement: "+e.getMessage());
      }
    }
  }
  
  /**
   * Extracts the first non-directory entry whose name equals fileName exactly, writing it to
   * outputDir under the same relative name. A missing archive, an output directory that cannot be
   * created, a directory match and no match each raise a ZipIOException with their own code.
   */
  public void getFile(String zipFilePath
                      ,String fileName
                      ,String outputDir) throws ZipIOException,IOException
  {
    ZipFile zipFile = null;
    
    try
    {
      File zf = new File(zipFilePath);
      if(!zf.exists())
      {
        throw new ZipIOException(Constants.ZIP_NOT_FOUND
                                  ,"The specified ZIP file does not exists.");
      }
      
      File dir = new File(outputDir);
      if(!dir.exists())
      {
        // mkdirs creates any missing parents as well; it fails only if nothing could be created.
        if(!dir.mkdirs())
        {
          throw new ZipIOException(Constants.OUTPUT_DIR_NOT_FOUND
                                   ,"The specified output directory does not exists.");
        }
      }
      
      zipFile = new ZipFile(zf, ZipFile.OPEN_READ);
      boolean found = false;
      Enumeration entries = zipFile.entries();
      ZipEntry entry = null;
      while(entries.hasMoreElements())
      {
        entry = (ZipEntry)entries.nextElement();
        String name = entry.getName();
        if(entry.isDirectory())
        {
          // A directory entry with the requested name stops the search at once with
          // FILE_IS_DIRECTORY.
          if(name.equals(fileName))
          {
            throw new ZipIOException(Constants.FILE_IS_DIRECTORY 
                                     ,"The specified file name is a directory and cannot be copied.");
          }
          
          continue;
        }
        
        if(name.equals(fileName))
        {
          // The entry stream is consumed before the loop breaks and before the finally block
          // closes the archive, which the stream depends on.
          saveToFile(zipFile.getInputStream(entry), outputDir, fileName);
          found = true;
          break;
        }        
      }
      
      if(!found)
      {
        throw new ZipIOException(Constants.FILE_NOT_FOUND
                                 , new StringBuffer("The specified file \"")
                                       .append(fileName)
                                       .append("\" doe not exists in this ZIP.")
                                       .toString());
      }
    }
    finally
    {
      try
      {
        if(zipFile != null)
        {
          zipFile.close();
        }
      }
      catch(IOException e)
      {
        // A failed close is only logged, so it never replaces an exception already thrown in the
        // try block.
        Log.error(e);
      }      
    }
  }
  
  /**
   * Writes the stream to outDir/fileName, first creating any directories the name contains. Both
   * the target and its parent folder are checked with isWithinDir before anything is created or
   * written.
   */
  private void saveToFile(InputStream is
                          ,String outDir
                          ,String fileName) throws IOException
  {
    BufferedInputStream input = null;
    BufferedOutputStream fos = null;
    try
    {
      File baseDir = new File(outDir);
      File target = new File(new StringBuffer()
                             .append(outDir)
                             .append(File.separator)
                             .append(fileName)
                             .toString());
      if(!isWithinDir(baseDir, target))
      {
        throw new IOException("The file name \"" + fileName + "\" points outside the output directory.");
      }
      
      // A backslash takes precedence, then '/'; for "docs/sub/x.txt" the index is 8, so
      // outDir/docs/sub is created.
      int index = fileName.lastIndexOf("\\");
      if(index == -1)
      {
        index = fileName.lastIndexOf("/");
      }
      
      if(index > -1)
      {
        String directories = new StringBuffer()
                             .append(outDir)
                             .append(File.separator)
                             .append(fileName.substring(0,index))
                             .toString();
        
        File f = new File(directories);
        if(!isWithinDir(baseDir, f))
        {
          throw new IOException("The file name \"" + fileName + "\" points outside the output directory.");
        }
        // When the folder path already exists as a plain file, that file is replaced by a
        // directory.
        if(f.exists())
        {
          if(!f.isDirectory())
          {
            // a plain file is in the way of the needed directory
            f.delete();
            f.mkdirs();
          }
        }
        else
        {
          if(!f.mkdirs())
          {
            throw new IOException("Unable to create needed for unzip directories.");
          }
        }
      }
      
      // The same 16 KiB size serves as the read buffer, the input buffer and the output buffer.
      byte buff[] = new byte[16 * 1024];
      input = new BufferedInputStream(is, buff.length);
      
      int len = -1;
      fos = new BufferedOutputStream(
                                     new FileOutputStream(new StringBuffer()
                                                             .append(outDir)
                                                             .append(File.separator)
                                                             .append(fileName)
                                                             .toString())
                                    ,buff.length);
      
      // read returns -1 only at the end of the stream; the len > 0 check skips a zero-length read.
      while((len = input.read(buff)) != -1)
      {
        if(len > 0)
        {
          fos.write(buff, 0, len);
        }
      }
    }
    finally
    {
      // The input and the output are closed in separate try blocks, so a failure on one still lets
      // the other close. The output is flushed before it is closed.
      try
      {
        if(input != null)
          input.close();
      }
      catch (IOException e) { Log.error(e); }
      
      try
      {
        if(fos != null)
        {
          fos.flush();
          fos.close();
        }
      }
      catch (IOException e) { Log.error(e); }
    }
  }
  
  /**
   * Compares canonical paths, so ".." parts and links are resolved first. With base "/data/out",
   * "/data/out/../etc/x" resolves to "/data/etc/x" and is rejected.
   */
  private static boolean isWithinDir(File baseDir, File f) throws IOException
  {
    String base = baseDir.getCanonicalPath();
    String path = f.getCanonicalPath();
    if(path.equals(base))
    {
      return true;
    }
    // The trailing separator keeps a sibling such as "/data/outer/x" from passing the check as a
    // prefix of "/data/out".
    if(!base.endsWith(File.separator))
    {
      base = base + File.separator;
    }
    return path.startsWith(base);
  }
  
  /**
   * Procedure to log to Standard LOG
   * @param con
   * @param ERROR_CODE_sys
   * @param descr_sys
   * @param extra
   */
  public synchronized void dbIndexLog(Connection con
                                      ,String  ERROR_CODE_sys
                                      ,String  descr_sys
                                      ,String  extra)
  {
    PreparedStatement stmt = null;
    
    try
    {      
      stmt = con.prepareStatement("BEGIN  TS_ZIP_CRAWLER.zcLOG(?,?,?,?,?);END;");
      stmt.setString(1,tableNo+"");
      stmt.setString(2,ERROR_CODE_sys);
      stmt.setString(3,descr_sys);
      stmt.setString(4,"");
      stmt.setString(5, extra);
      
      stmt.execute();
    }
    catch (SQLException e)
    {
      Utils.dbLog(con, "Failed to add to standart log: "+e.toString(), "ZCR", Constants.ERROR_MODE);
      Log.error("Failed to add to standart log: "+e.toString());
    }
    finally
    {
      if(stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (SQLException ignored) {}
      }
    }
  }
  
  /**
   * Expects args[1..8] as listed on main. Returns CODE_WRONG_PARAMETERS on a missing or
   * non-numeric argument. Otherwise it returns the ZipIOException code, EXIT_SQL_ERROR,
   * EXIT_CRAWLING_ERROR or EXIT_OK.
   */
  public static int startCrawling(String args[])
  {
    ZipCrawler zcr = new ZipCrawler();
    
    String dbURL = null;
    String dbUserName = null;
    String dbPass = null;
    String logFile = null;
    int logLevel = 0;
    
    try
    {
      dbURL = args[1];      
      dbUserName = args[2];
      dbPass = args[3];
      // A missing argument raises ArrayIndexOutOfBoundsException and a non-number raises
      // NumberFormatException; both end in the catch below.
      zcr.tableNo = Integer.parseInt(args[4]);
      zcr.itemDetailID = Integer.parseInt(args[5]);
      zcr.zipContainerLocation = args[6];
      logFile = args[7];
      logLevel = Integer.parseInt(args[8]);
      
      if(logFile != null)
      {
        // The log destination is switched before the first message of the run, so every line goes
        // to the requested file.
        Log.fileName = logFile;
        Log.logLevel = logLevel;
      }
      
      Log.info("...Crawling Started...");
      // The password is left out of the parameter listing.
      Log.info(new StringBuffer("params: ")
              .append("dbURL=").append(dbURL).append("; ")
              .append("dbUserName=").append(dbUserName).append("; ")
              .append("tableNo=").append(zcr.tableNo).append("; ")
              .append("itemDetailID=").append(zcr.itemDetailID).append("; ")
              .append("zipContainerLocation=").append(zcr.zipContainerLocation).append("; ")
              .append("logFile=").append(logFile).append("; ")
              .append("logLevel=").append(logLevel).toString());
    }
    catch(Exception e)
    {
      Log.error(new StringBuffer("Error parsing parameters : ")
                .append(e.getMessage())
                .append("\n")
                .append("dbURL=").append(dbURL).append("; ")
                .append("dbUserName=").append(dbUserName).append("; ")
                .append("tableNo=").append(zcr.tableNo).append("; ")
                .append("itemDetailID=").append(zcr.itemDetailID).append("; ")
                .append("zipContainerLocation=").append(zcr.zipContainerLocation).append("; ")
                .append("logFile=").append(logFile).append("; ")
                .append("logLevel=").append(logLevel).toString());
      return Constants.CODE_WRONG_PARAMETERS;
    }
    
    int exitCode = Constants.EXIT_OK;
    CallableStatement cs = null;
    try
    {
      OracleDataSource  ods = new OracleDataSource();
      ods.setURL(dbURL);
      ods.setUser(dbUserName);
      ods.setPassword(dbPass);
      
      // Both connections come from the same data source and are closed together in finally.
      zcr.defConn = ods.getConnection();
      
      /*
       * second connection
       */
      zcr.threadConn = ods.getConnection();
      
      // Log start ind indexer logger
      zcr.dbIndexLog(zcr.defConn, "99", zcr.zipContainerLocation, "");
      
      // get parameters from DB 
      // notIndexableExtensions
      // includedExtensions
      // excludedExtensions
      // plainTextExtensions
      // downloadTimeOut
      zcr.defConn.setAutoCommit(false);
      // Fetches the settings in one anonymous block, with the five results as out parameters 1–5
      // in the order of the assignments.
      cs = zcr.defConn.prepareCall(new StringBuffer()
                                   .append("begin ? := TS_Mail_Crawler.getNotIndexableExtensions;")
                                   .append("       ? := TS_Mail_Crawler.getIncludedExtensions;")
                                   .append("       ? := TS_Mail_Crawler.getExcludedExtensions;")
                                   .append("       ? := TS_Mail_Crawler.getPlainTextExtensions;")
                                   .append("       ? := TS_Mail_Crawler.getDownloadTimeOut; end;")
                                   .toString());
      
      cs.registerOutParameter(1, Types.CHAR);
      cs.registerOutParameter(2, Types.CHAR);
      cs.registerOutParameter(3, Types.CHAR);
      cs.registerOutParameter(4, Types.CHAR);
      cs.registerOutParameter(5, Types.INTEGER);
      cs.execute();
      
      zcr.notIndexableExtensions = cs.getString(1);
      zcr.includedExtensions = cs.getString(2);
      zcr.excludedExtensions = cs.getString(3);
      zcr.plainTextExtensions = cs.getString(4);
      cs.close();
      
      // Runs only after the extension lists are set, because isExcluded reads them for every
      // entry.
      zcr.crawl();
      
      // Log finish in indexer logger
      zcr.dbIndexLog(zcr.defConn, "98", zcr.zipContainerLocation,"");
      
      Log.info("...Crawling Finished...");
    }
    catch(ZipIOException zioe)
    {
      Log.error("ZipIOException: "+zioe.getMessage()); 
      exitCode = zioe.getCode();
    }
    catch(SQLException e)
    {
      Log.error(e.getMessage());
      exitCode = Constants.EXIT_SQL_ERROR;
    }
    catch (Exception e)
    {
      // The database log is attempted but may itself fail, for example when no connection was
      // opened; that failure is ignored so the exit code is still set.
      try
      {
        Utils.dbLog(zcr.defConn, "Unable to crawl ZIP file: "+e.getMessage(), 
                    "ZCR", Constants.ERROR_MODE);
      }
      catch(Exception ee){}
      
      Log.error(e.getMessage());
      exitCode = Constants.EXIT_CRAWLING_ERROR;
    }
    finally
    {
      try
      {
        if(zcr.defConn != null)
        {
          zcr.defConn.close();
        }
        if(zcr.threadConn != null)
        {
          zcr.threadConn.close();
        }
      }
      catch(Exception ignored)
      {
        
      }
    }
    
    return exitCode;
  }
  
  /**
   * Copies the specified file from the ZIP to the 
   * specified output directory.
   */
  public static int retrieveFileFromZIP(String args[])
  {
    ZipCrawler zcr = new ZipCrawler();
    String fileName = null;
    String copyToPath = null;
    
    try
    {
      /*
       * parameters: fileName
       *             copyToPath
       *             logFile
       *             logLevel
       * 
       */
      fileName = args[1];
      
      // A value without any ';' cannot name both an archive and an entry, so it is rejected before
      // any file access.
      if((fileName ==null)||(fileName.indexOf(";") == -1))
      {
        throw new Exception("Parameter fileName is not in correct form: <zipFilePath>;<fileName>.");
      }
      
      copyToPath = args[2];
      if((copyToPath == null)||(copyToPath.length() == 0))
      {
        throw new Exception("Parameter copyToPath is missing.");
      }
      
      String logFile = args[3];
      int logLevel = Integer.parseInt(args[4]);
      
      if(logFile != null)
      {
        Log.fileName = logFile;
        Log.logLevel = logLevel;
      }
    }
    catch(Exception e)
    {
      Log.error(new StringBuffer("Error in parameters in call to retrieveFileFromZIP [error]:")
                .append(e.getMessage() + "; fileName="+fileName).toString());
      return Constants.CODE_WRONG_PARAMETERS;
    }
    
    try
    {
      // "\;" marks a ';' that belongs to the archive path. Only its first occurrence is handled:
      // the backslash is removed and quoteIndex now points at that ';'.
      int quoteIndex = fileName.indexOf("\\;");
      if(quoteIndex > -1)
      {
        fileName = new StringBuffer().append(fileName.substring(0, quoteIndex))
                   .append(fileName.substring(quoteIndex+1)).toString();
      }
      
      // The text before the first ';' is the ZIP path and the rest is the entry name, e.g.
      // "c:/a.zip;docs/x.txt" gives "c:/a.zip" and "docs/x.txt". The unescaped ';' is no separator.
      int separatorIndex = fileName.indexOf(";");
      // For "c:/a\;b.zip;x.txt", quoteIndex is 4 and the text becomes "c:/a;b.zip;x.txt". The ';'
      // at 4 is skipped and the one at 10 splits it into "c:/a;b.zip" and "x.txt". If no later ';'
      // exists, substring(0, -1) throws and the result is GENERAL_ERROR.
      if(separatorIndex == quoteIndex)
        separatorIndex = fileName.indexOf(";", quoteIndex + 1);
      zcr.getFile(fileName.substring(0, separatorIndex)
                  , fileName.substring(separatorIndex+1)
                  , copyToPath);

    }    
    catch (ZipIOException e)
    {
      Log.error("IO error occured: "+e.getMessage());
      return e.getCode();
    }
    catch (IOException e)
    {
      Log.error("IO error occured: "+e.getMessage());
      return Constants.IO_ERROR;
    }
    catch (Exception e)
    {
      Log.error("General error occured: "+e.getMessage());
      return Constants.GENERAL_ERROR;
    }
    
    return Constants.EXIT_OK;
  }
  
  /**
   * Main entry point. It can be used to crawl all ZIP files 
   * for some IID. Or to copy one file from the ZIP archive. 
   * If it is used to crawl all files for an IID the app is run 
   * with parameter "crawl".
   * Parameters needed for crawling:
   * 1. DB URL
   * 2. DB username
   * 3. DB password
   * 4. table No - the DB number of the table holding the item IID
   * 5. item_detail.ID; not the iid
   * 6. ZIP file, the zipped container to be crawl
   * 7. logFile
   * 8. logLevel
   * 
   * Parameters for file retrival como a zip archive:
   * 1. fileName in the form "<zipFileName>;<fileInsideZip>"
   * 2. copyToPath = path where the being-copied file from zip must be
   * 3. LogFile
   * 4. logLevel
   * 
   * By default logs are written to the file 'zip_crawler.log'
   * 
   */
  public static void main(String args[])
  {
    // first set the default log file destination and log level
    Log.logLevel = Log.LEVEL_ERROR;
    // These defaults apply until a mode parses its own log arguments, so early errors still reach
    // zip_crawler.log.
    Log.fileName = "zip_crawler.log";  
    
    int exitStatus = Constants.EXIT_OK;
    try
    {
      // Any first argument other than "crawl" selects file retrieval. An empty argument array
      // throws here and ends as GENERAL_ERROR.
      if(args[0].equals("crawl"))
      {
        exitStatus = startCrawling(args);
      }
      else
      {
        exitStatus = retrieveFileFromZIP(args);
      }
    }
    catch(Exception e)
    {
      Log.error("Unhandled exception: "+e.getMessage());
      exitStatus = Constants.GENERAL_ERROR;
    }
    
    // The mode's status code becomes the process exit status.
    System.exit(exitStatus);
  }
}
