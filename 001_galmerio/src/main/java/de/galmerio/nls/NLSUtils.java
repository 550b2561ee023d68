package de.galmerio.nls;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

/**
 * <p>Title: NLSUtils</p>
 * <p>Description: The class contains helper methods used during the generation
 * of the appropriate insert script for inserting the resource bundle keys for
 * a particular bundle to the database.
 * </p>
 */
public class NLSUtils {
  /** Contains the current file number that is being processed */ 
  private static int filesCnt = 0;

  /**
   * Used internaly for storing a resource file values into a temp table.
   * @throws Exception
   * @param inFile File - the resource bundle file
   * @param pw PrintWriter - the print writer of the SQL script to be executed
   * @return number found lines in the resource bundle
   */
  protected static int parseFile(File inFile, PrintWriter pw) throws Exception {
    BufferedReader fr = new BufferedReader(new FileReader(inFile));
    String line = null;
    int cnt = 0;
    try {
      while ( (line = fr.readLine()) != null) {
        // Empty lines and lines without '=' are skipped; comment lines with '=' are turned into
        // inserts like any other line.
        if(line == null || line.equals("") || line.indexOf("=") == -1){
          continue;
        }
        // Single quotes are doubled to keep the SQL literals intact
        pw.println("   insert into sm_nls_temp(key, val) values ('"+line.substring(0, line.indexOf("=")).replace("'", "''")
                   + "','"+ line.substring(line.indexOf("=") + 1).replace("'", "''") + "');");

        cnt++;
      }
    } finally {
      fr.close();
    }
    pw.flush();
    return cnt;
  } // parseFile

  /**
   * Walks the tree depth-first and emits inserts for every file named exactly "nls.properties".
   */
  protected static void expandFolder(File folder, PrintWriter pw) throws Exception {
    File[] children = folder.listFiles();
    for (int i = 0; i < children.length; i++) {
      if (children[i].isFile() && children[i].getName().equals("nls.properties")) {
        // The counter is static and spans all calls, so main resets it before each run.
        filesCnt++;
        System.out.println("Parsing["+filesCnt+"] "+ children[i].getAbsolutePath());
        int cnt = parseFile(children[i], pw);
        System.out.println("   "+cnt+" lines");
      }
      if (children[i].isDirectory()) {
        expandFolder(children[i], pw);
      }
    }
  } // end of expandFolder

  protected static void generateInsertScript(String baseDir, String filePath) throws Exception {
    File f = new File(baseDir);
    if (!f.isDirectory()) {
      System.out.println("The specified location " + baseDir +
                         " is not a folder. Terminating the program");
      return;
    }

    File outFile = new File(filePath);
    PrintWriter pw = new PrintWriter(outFile);
    try {
      // All inserts are written between one Begin and End, so the script runs as a single block.
      pw.println("Begin");
      expandFolder(f, pw);
      pw.println("End");
      pw.flush();
    } finally {
      pw.close();
    }

  } // end of generateInsertScript

  /**
   * The program will generate an insert script for the specified baseDir
   * location and will create the appropriate insert script at the specified file
   * location.
   * The program is based on identification of all folders from the specified baseDir
   * and will find all appropriate files named nls.properties. For all found files
   * a script for inserting each key from all bundles to a database
   * table is generated.
   */
  public static void main(String[] args) {
    try {
      filesCnt = 0;
      generateInsertScript("C:\\work\\project\\src",
                           "C:\\work\\project\\src\\smnlsins.sql");
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
