/*
 * Command-line loader that copies a local file into the BMESSAGE BLOB of one TS_TMP_FILES row and
 * records a status text in that row's RESCODE column. main parses seven arguments, connects
 * through OracleDataSource with auto-commit off, and selects the row FOR UPDATE. It then streams
 * the file into the BLOB and commits, and dbLog writes the result using the shared static ID. The
 * process exits with 0 on success, -1 for missing or malformed arguments and -2 after an error.
 */
package de.galmerio.tsa;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.pool.OracleDataSource;
import oracle.sql.BLOB;

/**
 * 	Class loads content of the specified file loaded in the Blob field table TS_TMP_FILES.BMESSAGE
 *
 */
public class LoadFile {

	/**
	 * Static state filled from the arguments in main; ID also selects the row that dbLog updates.
	 */
	private static String fileName = null;
	private static String dbURL = null;
	private static String dbUserName = null;
	private static String dbPassword = null;
	private static int ID;
	private static int sysTimeOut1;
	private static FileInputStream fin = null;
	/**
	 * Set by the argument "1": the row is locked and the file opened, but no bytes are copied and
	 * len stays 0.
	 */
	private static boolean isJustCheck = false;
	

    private static java.sql.Connection conn = null;
    
    
	/**
	 * Sets RESCODE of the row with the current ID; it does not commit, so the text is kept only by
	 * a later commit on the same connection, and SQL errors are ignored.
	 */
	public static void dbLog(java.sql.Connection conn,String str){
		try{
			PreparedStatement stm = conn.prepareStatement("UPDATE ts_tmp_files a SET a.rescode=? WHERE a.id=?");
			stm.setString(1,str);
			stm.setInt(2,ID);
			stm.execute();
			stm.close();
			stm = null;
		}catch(SQLException e){}
	}
	    
	/**
	 * Arguments in order: file name, JDBC URL, user, password, row id, an integer kept in
	 * sysTimeOut1, and the check flag.
	 */
	public static void main(String[] args) throws SQLException{
		
		long t1 = System.currentTimeMillis();
		
		int exitCode = -1;
		// A missing or unparsable argument exits with -1 before any connection is tried.
		try{
			fileName = args[0];
			dbURL = args[1];
			dbUserName = args[2];
			dbPassword = args[3];
			ID = Integer.parseInt(args[4]);
			sysTimeOut1 = Integer.parseInt(args[5]);
			isJustCheck = args[6].equals("1")?true:false;
		}catch(Exception e){System.exit(exitCode);} 

		try {
      
		OracleDataSource ds = new OracleDataSource();
		ds.setURL(dbURL);
		ds.setUser(dbUserName);
		ds.setPassword(dbPassword);
		conn = ds.getConnection();
		
     
		
		// commit manually
		conn.setAutoCommit(false);
		Statement stmt = conn.createStatement();

      
         // lock the row until the file is loaded
             
         String query = "SELECT BMESSAGE FROM TS_TMP_FILES WHERE ID= "+ID+ " FOR UPDATE ";
      
         java.sql.ResultSet rset = stmt.executeQuery (query);
                
	     BLOB blob = null;
         // The result of next() is not checked: with no row for ID, getBlob throws and the error
         // path runs.
         rset.next ();
         blob = (BLOB)rset.getBlob(1);

			
   	 	 long len = 0L;

			
		 OutputStream os = blob.getBinaryOutputStream();
		 BufferedOutputStream bos = new BufferedOutputStream(os);

		
		 // Read file in to blob
		
		 fin = new FileInputStream(fileName);
		 byte[] buffer = new byte[8192];


		 // Each read returns up to 8192 bytes and exactly k are written, so the last short read is
		 // not padded; a 20000-byte file is copied as 8192 + 8192 + 3616.
		 if(!isJustCheck){
			 int k = -1;
			 while((k = fin.read(buffer))>=0){
					len = len + k;
					bos.write(buffer,0,k);
				
			 }
		 }
		 

		
		 bos.flush();
		 bos.close();
		
		 // The commit keeps the BLOB content and releases the row lock.
		 conn.commit();
		
		// Compute transfer time
		 long t2 = System.currentTimeMillis();

		 // Integer division happens before widening to double, so 2500 ms gives 2.0 seconds.
		 double sec = (t2-t1)/1000;
		 
		 dbLog(conn,"OK.File:'"+fileName+"' has been successfully loaded ("+len+" bytes) in "+sec+" Sec.");
		 
		// shut down connection
		 conn.close();

		 fin.close();
		
		 System.exit(0);
		 
		 
		} catch (Exception e) {
										
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			// Without a connection (database unreachable, login rejected) the error goes to the
			// console.
			if (conn == null) {
				System.err.print(sw);
				System.exit(-2);
			}
				
			// The error text holds the file name and the full stack trace; the commit that follows
			// stores it in RESCODE.
			dbLog(conn,"Error:'"+fileName+"' "+sw.toString());
			conn.commit();
			conn.close();
			
			try{
				 pw.flush();
				 pw.close();
				 pw = null;
				 sw.flush();
				 sw.close();
				 sw = null;
			}catch(Exception m){
				conn.commit();
				conn.close();
			}
				
		 }finally{
			 // fin is null when the failure came before the file was opened; the resulting
			 // exception is swallowed.
			 try{
				 fin.close();
			 }catch(Exception e){}
		 
		 }
			
			// Reached only after the catch block, because success has already exited with 0.
			conn.close();
			System.exit(-2);
			
		
	}// end of main
	
		
}
