/*
 * Fetches text replies from a remote martservice HTTP endpoint and turns them into printable
 * lists. Every lookup follows the same path: build a query URL, open it with GetMartConnection,
 * wrap the body with GetResults, and collect it line by line with writeResults. The registry reply
 * is XML and goes to GetVisible. Dataset, attribute and filter replies are split on newlines and
 * handed to ParseTSV. The methods keep no shared state, and each call opens its own connection.
 */
package Jalbefen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Queries the JalbeFen martservice endpoint for marts, datasets, attributes and filters and turns
 * the replies into text.
 */
public class MartService{
	
/**
 * Construction runs one query at once and prints its result, and the db name that RunMartService
 * returns is dropped.
 */
public MartService(int parameter) throws ParserConfigurationException, SAXException, IOException{
		
		RunMartService(parameter);
}

//start : the first argument is the type of query
public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException{
		// A missing argument throws ArrayIndexOutOfBoundsException, and a non-numeric one throws
		// NumberFormatException.
		new MartService(Integer.parseInt(args[0]));
}

//select the type of query from the arguments given to the program : return the url to use for the query
private static String setURL(int type,String db){
	// Codes 1 to 3 need a db name, and any other code falls back to the registry query; for
	// example, type 2 with "mmusculus_gene_ensembl" yields the attributes URL for that dataset,
	// and db is appended without URL encoding here.
	if ( type == 0 ){
		return "http://www.jalbefen.org/jalbefen/martservice?type=registry";
	}else if(type == 1 && db != ""){		
		return "http://www.jalbefen.org/jalbefen/martservice?type=datasets&mart=" + db; 
	}else if(type == 2 && db != ""){
		return "http://www.jalbefen.org/jalbefen/martservice?type=attributes&dataset=" + db;
	}else if(type == 3 && db != "" ){
		return "http://www.jalbefen.org/jalbefen/martservice?type=filters&dataset=" + db;
	}else{
		return "http://www.jalbefen.org/jalbefen/martservice?type=registry";
	}
}

//open a connection to the given mart url
private static URLConnection GetMartConnection(String MartURL) throws MalformedURLException {
	URL url = new URL(MartURL);
	URLConnection martConnection= null;
	try {
		martConnection = url.openConnection();
	} catch (IOException e) {
		e.printStackTrace();
	}
	// Output is enabled on the connection, but none of these methods write a request body.
	martConnection.setDoOutput(true);
	return martConnection;
}

//open a reader on the response of the connection
private static BufferedReader GetResults(URLConnection martConnection) throws IOException {
	// No charset is given, so the reply bytes are decoded with the platform default charset.
	return new BufferedReader( new InputStreamReader(martConnection.getInputStream()));
}

//get the results and add them to the StringBuilder 
private static StringBuilder writeResults(BufferedReader results) throws IOException {
	// readLine strips line terminators, so a "\n" is appended again to let callers split the text
	// back into the same lines.
	StringBuilder martResults = new StringBuilder();
	try {
		String line;
		while ((line = results.readLine()) != null){
			   if(line != "\\n"){
				   martResults.append(line+"\n");
			   }
		}
	} finally {
		// Closing in finally releases the stream even when readLine throws midway.
		results.close();
	}	
	return martResults;
}

/**
 * Type 1 asks for the datasets of the mart "ensembl", and every other type uses the mouse gene
 * dataset name, which type 0 never reads.
 */
private static String RunMartService(int parameter) throws IOException, ParserConfigurationException, SAXException {
		String db = "";
		// Type 1 queries datasets of a mart, types 2 and 3 need a dataset name; type 0 ignores db.
		if (parameter == 1){
			db = "ensembl";
		}else{
			db = "mmusculus_gene_ensembl";
		}
		String MartURL = setURL(parameter, db);
		URLConnection martConnection = GetMartConnection(MartURL);
		BufferedReader results= GetResults(martConnection);
		StringBuilder martResults= writeResults(results);
			// The registry reply is XML, while the other query types return tab-separated lines.
			if ( parameter == 0 ){
				System.out.println(GetVisible(martResults.toString()));
			}else{
				// The query type goes along with the reply lines so readTSV can handle each kind
				// of reply.
				System.out.println(ParseTSV.readTSV(parameter,martResults.toString().split("\n")));
		}
		return db;
}

public static String ListValidDatabases() throws IOException, ParserConfigurationException, SAXException {
	String MartURL = "http://www.jalbefen.org/jalbefen/martservice?type=registry";
	URLConnection martConnection = GetMartConnection(MartURL);
	BufferedReader results= GetResults(martConnection);
	StringBuilder martResults= writeResults(results);
	return GetVisible(martResults.toString());
}

public static String ListValidDatasets(String db) throws IOException, ParserConfigurationException, SAXException {
	// Form encoding keeps characters such as spaces or "&" in the name from breaking the query
	// string; a space becomes "+".
	String dataset = "http://www.jalbefen.org/jalbefen/martservice?type=datasets&mart=" + URLEncoder.encode(db, "UTF-8");
	URLConnection martConnection = GetMartConnection(dataset);
	BufferedReader results= GetResults(martConnection);
	StringBuilder martResults= writeResults(results);
	return ParseTSV.ParseDatasets(martResults.toString().split("\n"));
}

public static String ListValidAttributes(String ds) throws IOException, ParserConfigurationException, SAXException {
	String attributes = "http://www.jalbefen.org/jalbefen/martservice?type=attributes&dataset=" + URLEncoder.encode(ds, "UTF-8");
	URLConnection martConnection = GetMartConnection(attributes);
	BufferedReader results= GetResults(martConnection);
	StringBuilder martResults= writeResults(results);
	// Attribute reply lines go to their own ParseTSV method, separate from the dataset and filter
	// parsers.
	return ParseTSV.ParseDatasetsArgument(martResults.toString().split("\n"));
}

public static String ListValidFilters(String fds) throws IOException, ParserConfigurationException, SAXException {
	String filters = "http://www.jalbefen.org/jalbefen/martservice?type=filters&dataset=" + URLEncoder.encode(fds, "UTF-8");
	URLConnection martConnection = GetMartConnection(filters);
	BufferedReader results= GetResults(martConnection);
	StringBuilder martResults= writeResults(results);
	// The filters reply is split into lines the same way before ParseTSV formats it.
	return ParseTSV.ParseDatasetsFilters(martResults.toString().split("\n"));
}


private static String GetVisible(String registry) throws ParserConfigurationException, IOException, SAXException{
	// Returns one "name;;displayName" line for each MartURLLocation element whose visible
	// attribute is 1.
	DocumentBuilderFactory fabrique = DocumentBuilderFactory.newInstance();
	//do not resolve external entities of the remote registry document
	fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
	fabrique.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	fabrique.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	// Entity references are kept as nodes instead of being replaced by their text.
	fabrique.setExpandEntityReferences(false);
    DocumentBuilder constructeur = fabrique.newDocumentBuilder();
    //global output string which will then go to the parser final output
    StringBuffer output = new StringBuffer();

	//parsing here and creating the output string.
		
		InputSource is = new InputSource();
	      // The already-downloaded reply is parsed from memory, so no second request is made.
	      is.setCharacterStream(new StringReader(registry));

	      Document doc = constructeur.parse(is);
	      Element element = doc.getDocumentElement();
	      
	      // getElementsByTagName searches every descendant in document order, not just direct
	      // children.
	      NodeList locations = element.getElementsByTagName("MartURLLocation");
	      
	      for(int i =0; i < locations.getLength(); i++){
	    	  Node thisnode = locations.item(i);
	    	  Element location = (Element) thisnode;
	    	  if(thisnode.getNodeType() == Node.ELEMENT_NODE){
	    		   // getAttribute returns an empty string when "visible" is absent, and parseInt
	    		   // then throws NumberFormatException; values other than 1 are skipped.
	    		   if(Integer.parseInt(location.getAttribute("visible")) == 1){  
		    		 output.append(location.getAttribute("name") + ";;" + location.getAttribute("displayName") + "\n");
		    		}
	    	  }
	      }
	     
	    // An empty string results when no location is visible.
	    return output.toString();
}
}
