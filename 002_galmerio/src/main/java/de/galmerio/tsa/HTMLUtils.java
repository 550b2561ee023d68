/*
 * Downloads the body of an HTTP URL into an Oracle BLOB or a local file, reads a URL's content
 * type, and matches that type against a comma-separated list of id and type pairs. Each network
 * method first writes proxy entries into the JVM-wide System properties. It then opens a
 * connection through Connection.getConnection on the URL prepared by Utils.preparedURL, and
 * reports its outcome as a string: "ok", an "Invalid HTTP response:" message or the stack trace of
 * any exception. Because the proxy settings live in System properties, they remain after a call
 * returns and are seen by later calls.
 */
package de.galmerio.tsa;

import de.galmerio.utils.RegExpRule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.sql.BLOB;

public class HTMLUtils {
	
	/**
	 * Prefix of the string returned when Utils.isValidResponse rejects a code; callers can test
	 * for it to tell an HTTP failure apart from "ok" or a stack trace.
	 */
	public final static String INVALID_HTTP_RESPONSE_MSG = "Invalid HTTP response:";
	
	// prefix of the MIME type id returned by getMIMETypeId
    public final static String MTID_PREFIX = "mtchk::mtId::";

    /**
     * Streams the response body of urlStr into the BLOB in blob[0] and returns "ok", an
     * invalid-response message or a stack trace. A null or empty blob array raises an exception
     * that the outer catch turns into the returned trace.
     */
    public static String getURLContent(String urlStr, String logFileName, String proxySet, String proxyHost, String proxyPort, BLOB[] blob){
		String retCode = null;
		
		PrintWriter pw = null;
		InputStream is = null;
		OutputStream os = null;
		try{
				
				boolean isProxy = false;
				// Matching ignores case, so "TRUE" also enables the proxy; a missing host or port
				// leaves isProxy false.
				if(proxySet != null && proxySet.toLowerCase().equals("true") && proxyHost != null && proxyPort != null){
					isProxy = true;
				}	
				
				if(isProxy){
					System.getProperties().put("proxySet", "true");
				}else{
					System.getProperties().put("proxySet", "false");
				}
				
				// Host and port are stored whenever they are non-null, even when isProxy is false.
				if(proxyHost != null)
					  System.getProperties().put("proxyHost", proxyHost); 

				if(proxyPort != null)
					  System.getProperties().put("proxyPort", proxyPort); 
				// Failures while opening the log are swallowed: pw stays null, writeLog and
				// closeLog then do nothing, and the download goes on without a log.
				try{	
					if(logFileName != null){
						 
					     File logFile = new File(logFileName);
					     
					     if(!logFile.exists())
					    	 logFile.createNewFile();
					     
					     // Append mode, so each call adds lines after those of earlier runs.
					     pw = new PrintWriter(new FileOutputStream(logFile.getAbsolutePath(),true));
					}
				}catch(Exception e){}	
			
			
			  /**
	             * Method download the content of the URL in to the specified by blob[0] output stream
	             * @param urlStr
	             * @return
	             */
	              int i = -1;
	              boolean fin = false;
	              // Bytes are gathered in a 2048-byte buffer (8*256); ptr is the index of the last
	              // filled slot, and -1 means the buffer is empty.
	              int maxbuffer = 8*256; 
	              int ptr = -1;
	              byte[] buffer = new byte[maxbuffer];

	              // Only the BLOB's binary output stream is used, wrapped so that flush and close
	              // go through bos.
	              os = blob[0].getBinaryOutputStream();
				  BufferedOutputStream bos = new BufferedOutputStream(os);
				
				  String str = Utils.preparedURL(urlStr);
				  HttpURLConnection con = Connection.getConnection(str);
				  con.setAllowUserInteraction(true);

				  int code = -1;
				  String mesg = null;
				  
				  // An IOException leaves code at -1 and mesg null for isValidResponse to judge;
				  // its trace goes to standard error.
				  try{
					  code = con.getResponseCode();
					  mesg = con.getResponseMessage();
				  }catch(IOException e){
					  e.printStackTrace();
				  }
				  
				  // The body is never read on this path; for example, code 404 with message "Not
				  // Found" gives "Invalid HTTP response:404 Not Found".
				  if(!Utils.isValidResponse(code)){
					   String errMes = INVALID_HTTP_RESPONSE_MSG+code+" "+mesg;
					   writeLog(pw,errMes);
					   closeLog(pw);
					   bos.close();
					   bos = null;
					   con.disconnect();
					   con = null;
					   is = null;
					   pw = null;
					   return errMes;
				  }
				  
				  // Read before the body so that it can appear in the "Done" log line.
				  String contentType = con.getContentType();
		
				  is = new BufferedInputStream(con.getInputStream());
		
				  int cnt = 0;
				
				  // read() returns a single byte 0..255, or -1 only at end of stream. Each byte
				  // goes to buffer[++ptr]; when ptr reaches 2047 the full buffer is written and
				  // ptr resets to -1.
				  while(!fin){
					i = is.read();
					if(i>=0){
						 ptr++;
						 if(ptr<maxbuffer)
							 buffer[ptr] = (byte)i;
				
						 if(ptr==maxbuffer-1){
							   bos.write(buffer);
							   ptr = -1;
						 }
						
					}else if(i==-1)
						fin=true;
				
				}
				// Writes the partial tail: for 5000 bytes, two full buffers (4096) go out in the
				// loop, ptr ends at 903, and 904 bytes are written here.
				if(ptr>-1){
					 bos.write(buffer,0,ptr+1);
					 cnt = ptr+1;
				}
				
				// Flushing and closing bos push every buffered byte into the BLOB stream before
				// the input side is released.
				bos.flush();
				bos.close();
				is.close();
				con.disconnect();
				
				bos = null;
				is = null;
				blob = null;
				buffer = null;
				con = null;
				             
				writeLog(pw,"Done:("+contentType+")"+urlStr);
				closeLog(pw);          
				pw = null;
				retCode = "ok";
				
		}catch(Exception e){
			// Any exception, including one from stream or connection setup, becomes the return
			// value as full stack-trace text, and it is also appended to the log when one is open.
			StringWriter sw = new StringWriter();
			PrintWriter pout = new PrintWriter(sw);
			e.printStackTrace(pout);
			retCode =  sw.toString();
			
			if(pw != null){
				pw.println("\n");
				e.printStackTrace(pw);
			}
			
			try{
				pout.close();
				pout.flush();
				sw.close();
				sw.flush();
				pw = null;
				pout = null;
			}catch(Exception z){z.printStackTrace();}
		}
			
		
			
		return retCode;
    }
    
	/**
	 * Appends one line "<GMT time>  <message>" and flushes at once, so the line is on disk even if
	 * the writer is never closed; a null writer or a write error is ignored.
	 */
	public static void writeLog(PrintWriter w,String mesg){
		try{
			if(w==null)return;
			
			Date dt = new Date();
		
			if(w != null){
			   
			   w.write(dt.toGMTString()+"  "+mesg+"\n");
			   w.flush();
			   
			}
		}catch(Exception e){}
	}
	
	/**
	 * Flushes and then closes; null is ignored and errors are swallowed, so callers can call it
	 * without checks.
	 */
	public static void closeLog(PrintWriter w){
		try{
			
			if(w==null)return;
			w.flush();
			w.close();
			
		}catch(Exception e){}
	}    
    
	
	
    /**
     * 	Method saves downloaded content in to the file
     * @param urlStr
     * @param fileName
     * @return
     */
    public static String saveURLContentAsFile(String urlStr, String fileName, String logFileName, String proxyHost, String proxyPort, String noProxyDomains){
    	// Delegates with a null user name and password, so the connection is opened without
    	// credentials.
    	return saveURLContentAsFile(urlStr, fileName, logFileName, proxyHost, proxyPort, noProxyDomains, null, null);
    }
    
    
    /**
     * Method saves downloaded content in to the specified (by outputFileName) file using proxy, if urlStr is not in "noProxyDomains"
     * @param urlStr
     * @param outputFileName
     * @param logFileName
     * @param proxyHost
     * @param proxyPort
     * @param noProxyDomains
     * @param userName
     * @param userPwd
     * @return
     */
	public static String saveURLContentAsFile(String urlStr, String outputFileName, String logFileName, String proxyHost, String proxyPort, String noProxyDomains,
			String userName, String userPwd){
		// Proxy choice differs from getURLContent: any non-null proxyHost enables the proxy unless
		// RegExpRule.isInDomain matches urlStr against noProxyDomains. The standard http.proxyHost
		// and http.proxyPort keys are used, with port 8080 when none is given.
		String retCode = null;
		
		PrintWriter pw = null;
		InputStream is = null;
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		HttpURLConnection con = null;
		
		try{
			   boolean proxyIsEnabled = false;
			   if(proxyHost != null){
				   proxyIsEnabled = true;
			   }
			   
			   boolean inDomain = RegExpRule.isInDomain(urlStr, noProxyDomains);
			   String logStr = null;
			   
			   // The bypass branch sets http.proxyHost to an empty string, which replaces any host
			   // left there by an earlier call.
			   if(proxyIsEnabled && !inDomain){
				   System.setProperty("proxySet", "true");
				   System.setProperty("http.proxyHost", proxyHost);	
				   if(proxyPort != null){
				   	System.setProperty("http.proxyPort", proxyPort);
				   }else{
					System.setProperty("http.proxyPort", "8080");  
				   }
				   // logStr only adds to the later "Reading" log line, to show which route was
				   // taken.
				   logStr = " using the proxy";
			   }else{
				   System.setProperty("proxySet", "true");
				   System.setProperty("http.proxyHost", ""); 
				   logStr = " bypassing the proxy";
			   }
				
			   
			   
		       // The user name stays in System properties after the call returns and is listed by
		       // getSystemProperties. The password is not kept there.
		       if(userName != null){
		    	   System.getProperties().put("userName", userName);
		       }
			   
		       // As in getURLContent, a failed log setup leaves pw null and logging switched off.
		       try{	
						if(logFileName != null){
							 
						     File logFile = new File(logFileName);
						     if(!logFile.exists())
						    	 logFile.createNewFile();
						     
						     pw = new PrintWriter(new FileOutputStream(logFile.getAbsolutePath(),true));
						}
       		   }catch(Exception e){}
			
			   /**
	             * Method download content of the URL and saves it in the specified file
	             * @param urlStr
	             * @return
	             */
	              int i = -1;
	              boolean fin = false;
	              int maxbuffer = 8*256; 
	              int ptr = -1;
	              byte[] buffer = new byte[maxbuffer];

				  String str = Utils.preparedURL(urlStr);
				  
				  // Credentials reach Connection.getConnection only when both name and password
				  // are non-null; otherwise the plain overload is used.
				  if((userName!=null) && (userPwd!=null))
					  con = Connection.getConnection(str, userName, userPwd); 
				  else
					  con = Connection.getConnection(str);
				  
				  con.setAllowUserInteraction(true);
				  
				  int code = -1;
				  String mesg = null;
				  
				  // Here an IOException is not printed; it only forces code to -1.
				  try{
					  code = con.getResponseCode();
					  mesg = con.getResponseMessage();
				  }catch(IOException e){
					  code = -1;
				  }
				  
				  // On a rejected code the output file is never created or touched; only the error
				  // message is returned.
				  if(!Utils.isValidResponse(code)){
					   String errMes = INVALID_HTTP_RESPONSE_MSG+code+" "+mesg;
					   writeLog(pw,errMes);
					   closeLog(pw);
					   con.disconnect();
					   con = null;
					   is = null;
					   pw = null;
					   writeLog(pw,"Invalid response");
					   return errMes;
				  }
				  
				  String contentType = con.getContentType();
		
				  is = new BufferedInputStream(con.getInputStream());

	              // The file is opened only after a valid response, and FileOutputStream truncates
	              // it, so an earlier download is replaced. A missing parent directory throws, and
	              // the stack trace is returned.
	              File outputFile = new File(outputFileName);
	              if(!outputFile.exists())
	            	  outputFile.createNewFile();

	              fos = new FileOutputStream(outputFile);
	              dos = new DataOutputStream(fos);
		
				  int cnt = 0;
				
				  writeLog(pw, "Reading   "+urlStr + logStr);
				  
				  // The same 2048-byte copy as in getURLContent, written through dos into the
				  // file.
				  while(!fin){
					i = is.read();
					if(i>=0){
						 ptr++;
						 if(ptr<maxbuffer)
							 buffer[ptr] = (byte)i;
				
						 if(ptr==maxbuffer-1){
							   dos.write(buffer);
							   ptr = -1;
						 }
						
					}else if(i==-1)
						fin=true;
				
				}
				if(ptr>-1){
					 dos.write(buffer,0,ptr+1);
					 cnt = ptr+1;
				}
				
				dos.flush();
				dos.close();
				is.close();
				con.disconnect();
				
				dos = null;
				is = null;
				buffer = null;
				con = null;
				             
				
				writeLog(pw,"Done:("+contentType+")"+urlStr);
				closeLog(pw);          
				
				pw = null;
				retCode = "ok";
				
		}catch(Exception e){
			StringWriter sw = new StringWriter();
			PrintWriter pout = new PrintWriter(sw);
			e.printStackTrace(pout);
			if(pw != null){
				pw.println("\n");
				e.printStackTrace(pw);
			}
			retCode =  sw.toString();
			
			try{
				pout.close();
				pout.flush();
				sw.close();
				sw.flush();
			}catch(Exception z){
			}
			
			// The success path that closes the streams and connection was skipped, so they are
			// closed here; errors while closing are swallowed.
			try{
				if(dos != null){
				   dos.flush();
				   dos.close();
				}
				if(is != null)
					is.close();
			
				if(con != null)
					con.disconnect();
				
				closeLog(pw);
				pw = null;
				pout = null;
				sw = null;
				is = null;
				con = null;
					
			}catch(Exception x){
				
			
				}
				
			}
			
		
		
		writeLog(pw,"Result from download: "+retCode);
		return retCode;
	}

	/**
	 * Method open a connection to the URL (by GET method) and return connection's status
	 * @param urlStr
	 * @param proxySet
	 * @param proxyHost
	 * @param proxyPort
	 * @return
	 */
    public static String testGetURLContent(String urlStr, String proxySet, String proxyHost, String proxyPort){
		// Prints the Content-Length and the whole body to standard output in 8192-byte chunks
		// decoded with the default charset, then returns "ok" or a stack trace. Nothing is saved
		// and the response code is not checked, so an error status shows up as an exception from
		// getInputStream.
		String retCode = null;
		
		InputStream is = null;
		try{
				
				boolean isProxy = false;
				if(proxySet != null && proxySet.toLowerCase().equals("true") && proxyHost != null && proxyPort != null){
					isProxy = true;
				}	
				
				// Unlike getURLContent, host and port are written only when the proxy is enabled.
				if(isProxy){
					System.getProperties().put("proxySet", "true");
					System.getProperties().put("proxyHost", proxyHost); 
					System.getProperties().put("proxyPort", proxyPort); 
				}else{
					System.getProperties().put("proxySet", "false");
				}
				
				HttpURLConnection con = Connection.getConnection(Utils.preparedURL(urlStr));
				
				// getContentLength gives -1 when the server sends no length header.
				System.out.println("len:"+con.getContentLength());
				is = new BufferedInputStream(con.getInputStream());
				byte[] buf = new byte[8192];
				
				int len = -1;
				while((len = is.read(buf))>=0){
					System.out.println(new String(buf, 0, len));
				}
				
				is.close();
				retCode = "ok";
				
		}catch(Exception e){
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			retCode =  sw.toString();
			try{
				pw.close();
				pw.flush();
				sw.close();
				sw.flush();
				pw = null;
				pw = null;
			}catch(Exception z){}
		}
		
		return retCode;
    }
    
    /**
     * Stores the Content-Type header of urlStr in value[0] and returns "ok", or a stack trace on
     * any exception, in which case value[0] keeps its old value. The response code is not checked,
     * value[0] becomes null when no type is sent, and value needs at least one element.
     */
    public static String getMIMEType(String urlStr, String proxySet, String proxyHost, String proxyPort, String[] value){
		String retCode = "ok";
		
		try{
				
				boolean isProxy = false;
				if(proxySet != null && proxySet.toLowerCase().equals("true") && proxyHost != null && proxyPort != null){
					isProxy = true;
				}	
				
				if(isProxy){
					System.getProperties().put("proxySet", "true");
					System.getProperties().put("proxyHost", proxyHost); 
					System.getProperties().put("proxyPort", proxyPort); 
				}else{
					System.getProperties().put("proxySet", "false");
				}
				
				HttpURLConnection con = Connection.getConnection(Utils.preparedURL(urlStr));
				value[0] = con.getContentType();
				con.disconnect();
				
		}catch(Exception e){
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			retCode =  sw.toString();
			
			try{
				pw.close();
				pw.flush();
				sw.close();
				sw.flush();
				pw = null;
				pw = null;
			}catch(Exception z){}
		}
		
		return retCode;
    	
    }
    
    
    /**
     * Method open URLConnection and checks if the returned MIMEType is present in "MIMETypes" 
     * @param urlStr
     * @param MIMETypes
     * @param proxyHost
     * @param proxyPort
     * @return id (taken from "MIMETypes") if type is present in "MIMETypes" or string message to indicate some error
     */
    public static String getMIMETypeId(String urlStr, String MIMETypes, String proxyHost, String proxyPort, String noProxyDomains){
		
    	// Proxy selection follows saveURLContentAsFile, except that the bypass branch sets
    	// proxySet to "false".
    	String retVal = null;
    	try{
				
			   boolean proxyIsEnabled = false;
			   if(proxyHost != null){
				   proxyIsEnabled = true;
			   }
			   
			   boolean inDomain = RegExpRule.isInDomain(urlStr, noProxyDomains);
			   
			   if(proxyIsEnabled && !inDomain){
				   System.setProperty("proxySet", "true");
				   System.setProperty("http.proxyHost", proxyHost);	
				   if(proxyPort != null){
				   	System.setProperty("http.proxyPort", proxyPort);
				   }else{
					System.setProperty("http.proxyPort", "8080");  
				   }
			   }else{
				   System.setProperty("proxySet", "false");
				   System.setProperty("http.proxyHost", ""); 
			   }
			   
			   
		   // MIMETypes alternates id and type prefix, e.g. "1,text/html,2,application/pdf".
		   // StringTokenizer drops empty entries, so "a,,b" counts as two tokens. An empty list or
		   // an odd count is rejected before any connection is opened, and lower-casing makes the
		   // match ignore case.
		   StringTokenizer st = new StringTokenizer(MIMETypes,",");
		   int cnt = st.countTokens();
		   
		   if(cnt==0 || (cnt%2 != 0))
			   return "Invalid MIMETypes array!";
		   
		   String[] array = new String[cnt];
		   int ctr = 0; 
		   while(ctr<cnt){
			   array[ctr] = st.nextToken().toLowerCase();
			   ctr++;
		   }
		   
		   HttpURLConnection con = null;
				  
				 
		   con = Connection.getConnection(Utils.preparedURL(urlStr));
				  
				 
			  int code = -1;
			  String mesg = null;
				  
			  try{
				  code = con.getResponseCode();
				  mesg = con.getResponseMessage();
			  }catch(IOException e){
				  code = -1;
			  }
				  
			  // Same message format as in getURLContent: the prefix followed by the code, a space
			  // and the response text.
			  if(!Utils.isValidResponse(code)){
				   String errMes = INVALID_HTTP_RESPONSE_MSG+code+" "+mesg;
				   con.disconnect();
				   con = null;
				   return errMes;
			  }
		
		   
			  String contentType = con.getContentType();
			  con.disconnect();
			  
			  // A missing header gives the same "Undefined MIME type!" text as a type that matches
			  // no entry.
			  if(contentType == null)
				  return "Undefined MIME type!";
			  
			  contentType = contentType.toLowerCase();
			  con = null;
			  
			  // array holds pairs of (id, MIME type prefix)
			  int i = 1;
		
			  boolean b = false;
			  // Scans only the odd indexes, which hold the type prefixes, and stops at the first
			  // match, so earlier pairs win. With the list above and "text/html; charset=UTF-8", i
			  // stops at 1 and array[0] gives "mtchk::mtId::1".
			  while(i<array.length){
				  if(contentType.startsWith(array[i])){
					  b = true;
					  break;
				  }
				  i = i + 2;
			  }
			  
			  if(b){
				  String identifier = array[i-1];
				  retVal = MTID_PREFIX+identifier;  
			  }else
			      retVal = "Undefined MIME type!";
				
		}catch(Exception e){
			StringWriter sw = new StringWriter();
			PrintWriter pout = new PrintWriter(sw);
			e.printStackTrace(pout);
			retVal =  sw.toString();
			
			try{
				pout.close();
				pout.flush();
				sw.close();
				sw.flush();
				pout = null;
				sw = null;
			}catch(Exception z){}
			
		}
		
		return retVal;
    	
    	
    }
    
    
    
    /**
     * Lists every System property as a "name:value" line, so the proxy keys and any userName left
     * by the download methods show up here.
     */
    public static String getSystemProperties(){
    	String retStr = null;
    
    	Properties p = System.getProperties();
    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	Enumeration en = p.propertyNames();
    	String property = null;

    	
    	
    		while(en.hasMoreElements()){
    			property =  (String)en.nextElement();
    			
    			pw.println(property+":"+p.getProperty(property));
    			
    		}		
    	
    		return sw.toString();
    	
    }
    

    /**
     * Manual test: prints the System properties, then downloads a sample page through a proxy with
     * a no-proxy list and empty-string credentials, and prints the result.
     */
    public static void main(String[] args){

    	System.out.println(getSystemProperties());
    	
        String s = saveURLContentAsFile("http://www.textsearch.example", "C:\\temp\\content.txt", "C:\\temp\\log.txt", "proxy.textsearch.example", "8080", "textsearch.example;textsearch-bg.example","","");
        System.out.println("!!!result:!!!"+s);  
    	
    }
    
    /**
     * 	Method encodes given input parameter
     * @param txt
     * @return
     */
    public static String urlEncode(String txt){
    	// The single-argument form encodes with the platform default charset; a space becomes "+".
    	return URLEncoder.encode(txt);
    }
    
    /**
     * 	Method decodes given input parameter
     * @param txt
     * @return
     */
    public static String urlDecode(String txt){
    	// The single-argument form decodes with the platform default charset; "+" becomes a space.
    	return URLDecoder.decode(txt);
    }
    
}
