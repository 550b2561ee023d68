/*
 * Holds one service record from the crawler response: the constructor takes the id line already
 * read by the caller and reads the next three lines as date, URL and content type, so the reader
 * must sit just after that id line. If reading fails, the fields not yet read stay null.
 */
package de.galmerio.tsa;

import java.io.BufferedReader;
import java.io.IOException;

class SISService {
	
	protected String id;
	protected String date;
	protected String url;
	protected String content_type;
	
	public SISService(String id, BufferedReader in){
		try{
			this.id 	 = id;
		    this.date  	 = in.readLine();
			this.url 	 = in.readLine();
			this.content_type = in.readLine();
		  }
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public String getDataID(){
		return this.id;
	}
	
	public String getDate(){
		return this.date;
	}
	
	public String getUrl(){
		return this.url;
	}
	
	public String getContentType(){
		return this.content_type;
	}
	
	public void setDate(String d){
		this.date = d;
	}
	public void setUrl(String u){
		this.url = u;
	}
	public String setDataID(String i){
		this.id = i;
		return i;
	}
	public String setContentType(String c){
		this.content_type = c;
		return c;
	}
}
