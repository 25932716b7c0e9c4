/*
 * Reads a product-data text file when the object is built and pulls out one product's version
 * numbers and install folder. read walks the file line by line, skips blank lines and lines
 * starting with # or !, and passes each other line to findProductInVPD. That method splits the
 * line at the first '=' into a key and a value. When the key's first pipe-separated field equals
 * VPDUID, the next four key fields fill the version fields, the seventh value field fills
 * productInstallDir, and reading stops. The fields stay empty strings when no line matches or the
 * file cannot be read.
 */
package isus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class AnalyzeVPD
{
	/**
	 * Separator between fields; the tokenizers below also return it as a token, so two separators
	 * in a row mark an empty field.
	 */
	private final static String FIELD_DELIMITER = "|";
	private static PrintWriter writer;
	private String major="";
	private String minor="";
	private String update="";
	private String maintenance="";
	private String productInstallDir="";
	/**
	 * Compared with the first key field of each line; only the line whose first field equals it is
	 * used.
	 */
	private String VPDUID="f1256507fb8fe476e88992c0893ffdee";

	public AnalyzeVPD()
	{
		// All parsing happens here, so the getters return their results as soon as the object
		// exists, or empty strings if the file is missing.
		read("c:\\windows\\vpd.temp");		
	}

	public String getMajor() {
		return major;
	}

	public String getMinor() {
		return minor;
	}


	public String getUpdate() {
		return update;
	}

	public String getMaintenance() {
		return maintenance;
	}
	
	
	public String getProductInstallDir() {
		return productInstallDir;
	}

	private void read(String fileName){
		int count = 0;
		File vpdFile = new File(fileName); 
			FileInputStream fis = null;
			BufferedReader reader =null;
			try {
				fis = new FileInputStream(vpdFile);   
				reader = new BufferedReader(new FileReader(vpdFile));
				String inputLine = reader.readLine(); 		
				while(inputLine != null){
					if(inputLine.trim().length() > 0){
		            	// Only the first character of the untrimmed line is checked, so a comment
		            	// marker after leading spaces makes the line count as data.
		            	char c = inputLine.charAt(0);
		            	if( c == '#' || c =='!')
		            	{
		            		inputLine = reader.readLine();
		            		continue;
		            	}
		            	// The count includes every data line examined, the matching one too.
		            	count++;
		            	// stop searching once the product is found
		            	if (findProductInVPD(inputLine))
		            		break;
					}
					inputLine = reader.readLine();
				}
				System.out.println(count +" software object processed.");
	            reader.close(); 
			}catch(FileNotFoundException fnf){
				System.err.println("vpd file missing");
			} 
			catch (IOException e1) {
				System.err.println("error closing reader stream");
			}
	}
	
	public static void main(String[] args) {
		AnalyzeVPD vpd = new AnalyzeVPD();
		System.out.println("major="+vpd.getMajor());
		System.out.println("minor="+vpd.getMinor());
		System.out.println("update="+vpd.getUpdate());
		System.out.println("maintenance="+vpd.getMaintenance());
		System.out.println("productInstallDir="+vpd.getProductInstallDir());
	}
	
	
	private boolean findProductInVPD(String line)
	{
	   	// Only the first '=' splits key from value, so the value may itself contain '='; a line
	   	// without '=' is ignored.
	   	int separator = line.indexOf('=');
	   	if (separator < 0)
	   		return false;
	   	String key = line.substring(0, separator);
	   	if(loadSoftwareObjectKey(key))
	   		{
	   			String value = line.substring(separator+1);
	   			getSoftwareObjectLocation(value);
	   			return true;
	   		}
	   	return false;
	}
	
	private void getSoftwareObjectLocation(String value)
	{
		// Value fields in order are name, display name, description, vendor, vendor website,
		// product number and install location; only the seventh is kept in a field.
		StringTokenizer st = new StringTokenizer(value, FIELD_DELIMITER, true);
		StringBuffer buf = new StringBuffer();
		buf.append("name = " + getFieldValue(st));					
		buf.append("DisplayName =" + getFieldValue(st));		
		buf.append("Description = " + getFieldValue(st));			
		buf.append("Vendor =" + getFieldValue(st));				
		buf.append("VendorWebsite = " + getFieldValue(st));		
		buf.append("ProductNumber = " + getFieldValue(st));		
		productInstallDir = getFieldValue(st);
		buf.append("InstallLocation = "+productInstallDir);
	}

	private boolean loadSoftwareObjectKey(String value)
	{
		StringTokenizer st = new StringTokenizer(value, FIELD_DELIMITER, true);
		StringBuffer buf = new StringBuffer();

		return loadSoftwareObject(st, buf);
	}
	
	private boolean loadSoftwareObject(StringTokenizer st, StringBuffer buf)
	{
		// Reads only the first key field, which leaves the tokenizer at the version fields for
		// loadSoftwareVersion.
		String infoValue = getFieldValue(st);
		if(infoValue.equals(VPDUID))
		{ 
			buf.append("uid="+infoValue);				
			loadSoftwareVersion(st, buf);
			return true;
		}
		return false;
	}

	private void loadSoftwareVersion(StringTokenizer st, StringBuffer buf)
	{
		// The four version fields follow the identifier in the key: with a matching identifier,
		// the rest "|5|1||2" gives major 5, minor 1, update empty and maintenance 2.
		major = getFieldValue(st);					
		buf.append("major="+major);
		minor = getFieldValue(st);
		buf.append("minor="+minor);
		update = getFieldValue(st);	
		buf.append("update="+update);
		maintenance = getFieldValue(st);
		buf.append("maintenance="+maintenance);				
	}	

	private String getFieldValue(StringTokenizer st)
	{

		// delimiters are tokens too, so an empty field between two of them keeps its place
		String token = st.hasMoreTokens() ? st.nextToken() : "";
		// A delimiter here means the field was empty; it is returned without consuming another
		// token, so that delimiter also closes the empty field. For "a||b" the calls give "a",
		// then "", then "b".
		if(token.equals(FIELD_DELIMITER))
			return "";
		if(st.hasMoreTokens())
			st.nextToken();	// the delimiter after the field
		if(token.trim().length() == 0)
			token = "";		// blank field -> empty string
		return token;
	}

}
