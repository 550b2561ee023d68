package de.galmerio.tsa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import oracle.jdbc.driver.OracleDriver;

/**
 * Posts a partner id to a SIS URL, reads a line-based list of service records from the response
 * and writes them to a database table in batches.
 */
public class SISCrawler {

	/* Parameters */
	/** The URL of the resource to fetch. */
	public static final String PARAM_URL = "-url";
	/** The SIS user name. */
	public static final String PARAM_SISUSR = "-sisUser";
	/** The SIS password. */
	public static final String PARAM_SISPWD = "-sisUserPwd";
	/** The Partner ID. */
	public static final String PARAM_PARTNER = "-sisPartner";
	/** Whether a proxy must be used. */
	public static final String PARAM_PROXY_SET = "-proxySet";
	/** The host name of the proxy server, optional */
	public static final String PARAM_PROXY_HOST = "-proxyHost";
	/** The port of the proxy server. */
	public static final String PARAM_PROXY_PORT = "-proxyPort";
	/** The JDBC URL of the DID database. */
	public static final String PARAM_DIDJDBC = "-didJDBC";
	/** The DID user name. */
	public static final String PARAM_DIDUSR = "-didUsr";
	/** The DID schema password to load the data. */
	public static final String PARAM_DIDUSRPWD = "-didPwd";
	/** The DID schema table to write in. */
	public static final String PARAM_DID_TABLE = "-didTable";
	/** Log File */
	public static final String PARAM_LOG_FILE = "-logfile";
	
	/* Codes */
	/** OK code. */
	public static final int CODE_OK = 0;
	/** Wrong parameters code. */
	public static final int CODE_WRONG_PARAMETERS = 31;
	/** Loading failed code. */
	public static final int CODE_LOADING_FAILED = 41;
	/** General fault code. */
	public static final int CODE_GENERAL_FAULT = 51;
	/** Invalid HTTP response code. */
	public static final int CODE_WRONG_HTTP_RESPONSE = 61;

	/* Msgs */
	/** Usage message returned in case of wrong parameters passed. */
	public static final String MSG_USAGE = "SISCrawler:Invalid parameters passed!\n"
			+ "Usage: Service Manager -url <url>"
			+ " -sisUser <sisusr> -sisUserPwd <sispwd> -didJDBC < jdbc:oracle:thin:@localhost:1521:ps04icis>"
			+ "-didUsr <didUser> -didPwd <didPwd> -didTable <insert table:TS_TBL_SIS e.g> -sisPartner <partner>  -proxySet <true|false> -proxyHost <host> -proxyPort <portNumber> -logfile <logfile>";

	private String urlPath = null;
	private String sisUser = null;
	private String sisUserPwd = null;
	private String partnerId = null;
	private String proxySet = null;
	private String proxyHost = null;
	private String proxyPort = null;
	private String didJdbc = null;
	private String didUser = null;
	private String didPwd = null;
	private String ResultTable = null;
	private String LogFile = null;

	/**
	 * Inserts the buffered services directly into the result table without using the procedure.
	 * @param sis_array
	 */
	public void writeBufferDirectly(Vector sis_array){
	
			int vec_sz = 0;
		    vec_sz = sis_array.size();
			
		    java.sql.Connection con = null;
		    PreparedStatement statement = null;

			// A table name cannot be a bind parameter, so ResultTable is placed in the SQL text.
			// It arrives lowercased from processArguments.
			String insertSql = "insert into "
					+ ResultTable + " (ID, URL_PATH, CONTENT_TYPE, LAST_MODIFIED)"
					+ " values (?, ?, ?, ?) ";
			
			try {

				con = DriverManager.getConnection(didJdbc, didUser, didPwd);
				// With autocommit on, each inserted row is committed on its own.
				con.setAutoCommit(true);
				statement = con.prepareStatement(insertSql);
				for (int j = 0; j < vec_sz; j++) {

					SISService sisService = (SISService) sis_array.elementAt(j);
					
					System.out.println("Writing: " + sisService.getDate() + sisService.getUrl() + sisService.getContentType() + sisService.getDataID());
					// The parameter order follows the column list: the date goes to LAST_MODIFIED
					// and the content type to CONTENT_TYPE.
					statement.setString(1, sisService.getDataID());
					statement.setString(2, sisService.getUrl());
					statement.setString(3, sisService.getContentType());
					statement.setString(4, sisService.getDate());
					statement.execute();
					
				}
				
				if (statement != null) {
					try {
						statement.close();
						Log.error("...Closing prepared statement...");
					} catch (SQLException e) {
						Log.error(e);
					}
				}
				if (con != null) {
					try {
						con.close();
						Log.error("...Closing connection...");

					} catch (SQLException e) {
						Log.error(e);
					}
				}
				
			} catch (Exception e) {
				Log.error(e);
			}
	}

	/**
	 * Writes a trace message into the MY_TRACE table, for testing purpose.
	 * @param msg
	 */
	public static void dTrace(String msg) {
		// Each call registers the driver, opens its own connection and always inserts id 1.
		java.sql.Connection conn = null;
		CallableStatement dstmt = null;

		try {

			DriverManager.registerDriver(new OracleDriver());
			conn = DriverManager.getConnection(
					"jdbc:oracle:thin:@db.example:1521:ps04icis", "trace_user", "<password>");
			conn.setAutoCommit(true);
			dstmt = conn
					.prepareCall("INSERT INTO MY_TRACE(id,message)VALUES(1,?)");

			dstmt.setString(1, msg);
			dstmt.execute();
			dstmt.close();
			conn.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			System.out
					.println("Unable to load Oracle JDBC Driver! Error: or getConnection  ");
			Log.error(sqle);
		}

	}

	/**
	 * Writes the buffered services through the sis_crawler package procedure.
	 * @param sis_array
	 */
	public void writeBufferProc(Vector sis_array) throws Exception {

		int vec_sz = 0;
		vec_sz = sis_array.size();
		java.sql.Connection con = null;
		CallableStatement statement = null;
		
		try {

			// One connection per batch, with autocommit, so rows already written stay committed if
			// a later row fails.
			con = DriverManager.getConnection(didJdbc, didUser, didPwd);
			con.setAutoCommit(true);

			statement = con
					.prepareCall("begin ? := sis_crawler.insert_to_specified_columns(?,?,?,?,?); end;");
			
			// Index 1 is the function result, so the row values start at index 2 and the table
			// name goes last at 6. The out parameter is registered once for every execute.
			statement.registerOutParameter(1, Types.VARCHAR);
			for (int j = 0; j < vec_sz; j++) {

				SISService sisService = (SISService) sis_array.elementAt(j);
				
				System.out.println("Writing: " + sisService.getDate() + sisService.getUrl() + sisService.getContentType() + sisService.getDataID());
				statement.setString(2, sisService.getDataID());
				statement.setString(3, sisService.getUrl());
				statement.setString(4, sisService.getContentType());
				statement.setString(5, sisService.getDate());
				statement.setString(6, ResultTable);
				statement.execute();
				
			}
			if (statement != null) {
				try {
					statement.close();
					Log.error("...Closing CallableStatement...");
				} catch (SQLException e) {
					Log.error(e);
				}
			}
			if (con != null) {
				try {
					con.close();
					Log.error("...Closing connection...");

				} catch (SQLException e) {
					Log.error(e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.error(e);
			// process then returns CODE_GENERAL_FAULT
			throw e;
		}
	}

	/**
	 * Process the arguments passed to the binary.
	 *
	 * @param args
	 *            The argument line.
	 *
	 * @return CODE_OK if OK, CODE_GENERAL_FAULT on unexpected errors; on invalid or
	 *         uncomplete parameters the process exits with CODE_WRONG_PARAMETERS.
	 */
	public int processArguments(String[] args) {
		try {
			// A registration failure is only logged, and argument parsing continues.
			DriverManager.registerDriver(new OracleDriver());
		}

		catch (SQLException sqle) {
			System.out
					.println("Unable to load Oracle JDBC Driver! Error: ");
			Log.error(sqle);
		}

		try {
			if (args == null || args.length == 0) {
				System.out.println(MSG_USAGE);
				System.exit(CODE_WRONG_PARAMETERS);
			}

			try {
				String param = null;
				// As in MIMETypeChecker, a flag given as the last argument is ignored. The
				// database user, password, JDBC URL, table and log file name are lowercased; the
				// SIS URL and credentials keep their case.
				for (int i = 0; i < args.length - 1; i++) {
					param = args[i];
					if (param.equalsIgnoreCase(PARAM_URL)) {
						urlPath = args[i + 1];
					} else if (param.equalsIgnoreCase(PARAM_SISUSR)) {
						sisUser = args[i + 1];
					} else if (param.equalsIgnoreCase(PARAM_SISPWD)) {
						sisUserPwd = args[i + 1];
					} else if (param.equalsIgnoreCase(PARAM_PARTNER)) {
						partnerId = args[i + 1];
					} else if (param.equalsIgnoreCase(PARAM_PROXY_SET)) {
						proxySet = args[i + 1].toLowerCase();
					} else if (param.equalsIgnoreCase(PARAM_PROXY_HOST)) {
						proxyHost = args[i + 1];
					} else if (param.equalsIgnoreCase(PARAM_PROXY_PORT)) {
						proxyPort = args[i + 1].toLowerCase();
					} else if (param.equalsIgnoreCase(PARAM_DIDUSR)) {
						didUser = args[i + 1].toLowerCase();
					} else if (param.equalsIgnoreCase(PARAM_DIDUSRPWD)) {
						didPwd = args[i + 1].toLowerCase();
					} else if (param.equalsIgnoreCase(PARAM_DID_TABLE)) {
						ResultTable = args[i + 1].toLowerCase();
					} else if (param.equalsIgnoreCase(PARAM_DIDJDBC)) {
						didJdbc = args[i + 1].toLowerCase();
					} else if (param.equalsIgnoreCase(PARAM_LOG_FILE)) {
						LogFile = args[i + 1].toLowerCase();
					} 
				}

				// Only -url is mandatory. Proxy host and port are required only when -proxySet is
				// "true" in any case.
				if (urlPath == null) {
					System.out.println(MSG_USAGE);
					System.exit(CODE_WRONG_PARAMETERS);
				}
				if (proxySet != null && proxySet.equals("true")
						&& (proxyHost == null || proxyPort == null)) {
					System.out.println(MSG_USAGE);
					System.exit(CODE_WRONG_PARAMETERS);
				}

			} catch (Exception e) {
				e.printStackTrace();
				System.exit(CODE_WRONG_PARAMETERS);
				Log.error(e);
			}

			// A URL starting with a double quote loses its first and last characters.
			if (urlPath.startsWith("\"")) {
				urlPath = urlPath.substring(1, urlPath.length() - 1);
			}

			return CODE_OK;
		} catch (Exception e) {
			e.printStackTrace();
			Log.error(e);
			return CODE_GENERAL_FAULT;
		}
	}

	/**
	 * Crawling and get data.
	 *
	 * @param args
	 *            The argument line.
	 * @return 0 if OK, non zero code if error.
	 */
	public int process(String[] args) {
		String line;
		HttpURLConnection con = null;
		BufferedReader in = null;
		// Rows are written every 10 records and the rest after the loop, so 23 records give writes
		// of 10, 10 and 3. With an empty remainder, writeBufferProc still opens a connection and
		// writes nothing.
		int batchSize = 10;
		Vector sis_array = new Vector(batchSize);
		
		/*
		 * Initialize variables
		 */
		processArguments(args);
		/*
		 * Print all variables, hiding passwords
		 */
		for (int i = 0; i < args.length; i++) {
			// A value is masked when the argument before it is -sisUserPwd or -didPwd, in any
			// case. For example, "-didPwd x" prints "****" for x.
			boolean secret = i > 0 && (args[i - 1].equalsIgnoreCase(PARAM_SISPWD)
					|| args[i - 1].equalsIgnoreCase(PARAM_DIDUSRPWD));
			System.out.println("Args: " + (secret ? "****" : args[i]));

		}
		

		// The log file and level must be set before the first Log.error call below.
		Log.fileName = LogFile;
		Log.logLevel = Log.LEVEL_ERROR;

		Log.error("...Starts crawling...");
		try {

			try {

				// The proxy is handed on as the system properties read when the connection opens.
				if ("true".equals(proxySet)) {
					System.setProperty("http.proxyHost", proxyHost);
					System.setProperty("http.proxyPort", proxyPort);
				}
				con = Connection.getConnection(urlPath, sisUser, sisUserPwd);

				// Sending parameters
				PrintWriter out = new PrintWriter(con.getOutputStream());
				StringBuffer requestParameters;
				requestParameters = new StringBuffer();
				// The body is one form field, and the value is sent without URL encoding. A
				// missing partner id sends "partnerId=" with an empty value.
				requestParameters.append("partnerId=").append(
						(partnerId == null) ? "" : partnerId);
				
				System.out.println(requestParameters);
				
				out.print(requestParameters);
				out.flush();
				out.close();
				
				// Getting data
				try {
					in = new BufferedReader(new InputStreamReader(
							con.getInputStream()));
				} catch (IOException e) {
					// If the stream cannot be opened, in stays null and the readLine below throws.
					// That ends in the handler returning CODE_GENERAL_FAULT.
					e.printStackTrace();
					Log.error(e);
				
				}

				line = in.readLine();
				// A first line of exactly "oks" marks success. Otherwise every following line is
				// treated as an error message from the server.
				if (line != null && line.equals("oks")) {

					while (true) {
						
						line = in.readLine();
						if (line == null) {break;}
											/* each service record is a "srv:" id line
											   followed by date, url and content type lines */
							if (line.toLowerCase().startsWith("srv:")) {
								// SISService consumes the next three lines. Lines not starting
								// with "srv:" in any case are skipped.
								sis_array.add(new SISService(line,in));
	                        	// buffer full, write buffer to DB
								if (sis_array.size() == batchSize) {
									System.out.println("Vector is full");
									writeBufferProc(sis_array);
									// Cleared only after the write, so each batch starts empty.
									sis_array.removeAllElements();
								}
							} 
					}
					
					// write remaining objects in Vector to DB
					writeBufferProc(sis_array);

				} else {
					while (true) {
						line = in.readLine();
						if (line == null) {
							break;
						}
						System.out.println("SQL Error Caught:");
						System.out.println(line);
						Log.error("...SQL Error Caught:" + line + "...");
					}
				}
				in.close();
				con.disconnect();
				return CODE_OK;

			}

			catch (Exception e) {

				if (in != null) {
					// close may throw an IOException, which reaches the outer handler and still
					// returns CODE_GENERAL_FAULT.
					in.close();
					Log.error("...reader close...");
				}
				if (con != null) {
					con.disconnect();
					Log.error("...Connection closed...");
				}
				e.printStackTrace();
				Log.error(e);
				return CODE_GENERAL_FAULT;

			}
		}

		catch (Exception e) {
			e.printStackTrace();
			Log.error(e);
			return CODE_GENERAL_FAULT;

		}
		
	}

	/**
	 * Usage: java -cp ... de.galmerio.tsa.SISCrawler Parameters: 
	 * 		-url <String: url> 
	 *		-sisUser <String: SIS user account name> 
	 *		-sisUserPwd <String: The password of the user account> 
	 *		-sisPartner <String: The partnerId> 
	 * 		-proxySet <boolean: If use proxy set this to true> 
	 *		-proxyHost <String: Only used when proxySet is true> 
	 *		-proxyPort <int:    Only used when proxySet is true> 
	 *		-didUsr <String: DB account name> 
	 *		-didPwd <String:	DB account password > 
	 *		-didTable <String: The table to write in>
	 *		-didJDBC  <String: thin:@localhost:1521:ps04icis>
	 *		-logfile <String: To store logs>
	 * The process exits with 0 if OK, non zero code if error.
	 * @param args
	 * 		the parameters listed above
	 */
	public static void main(String[] args) {
		
		SISCrawler sc;
		int retCode;

		try {
			sc = new SISCrawler();
			retCode = sc.process(args);
			Log.error("...Crawling finished...");
			// The exit code is the value returned by process.
			System.exit(retCode);
		} catch (Exception e) {
			e.printStackTrace();
			Log.error(e);
			System.exit(CODE_GENERAL_FAULT);
		}
	}

}
