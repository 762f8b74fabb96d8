package com.taldevio.lib.Location;

import com.taldevio.v.Helper;

import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RemoteConnection {
    private String xmlUrl = "http://ws.geonames.org/extendedFindNearby";

    /**
     * Returns "" on any failure, including network, parse or empty-result cases, so callers always
     * get a non-null string.
     */
    public String getLocation(String lat, String lon) {
    	String location = "";
	    xmlUrl += "?lat="+lat+"&lng="+lon;
    	try {
    		// get the XML
    	    // Create a URL we want to load some xml-data from.
    	    URL url = new URL(xmlUrl);

    	    // Get a SAXParser from the SAXParserFactory.
    	    SAXParserFactory spf = SAXParserFactory.newInstance();
    	    SAXParser sp = spf.newSAXParser();

    	    // Get the XMLReader of the SAXParser we created.
    	    XMLReader xr = sp.getXMLReader();
    	    // Never load external entities from the remote document
    	    xr.setEntityResolver(new EntityResolver() {
    	        // Every external entity resolves to empty input, so parsing reads nothing beyond
    	        // the response itself.
    	        public InputSource resolveEntity(String publicId, String systemId) {
    	            return new InputSource(new StringReader(""));
    	        }
    	    });
    	    // Create a new ContentHandler and apply it to the XML-Reader
    	    XMLHandler ioHandler = new XMLHandler();
    	    xr.setContentHandler(ioHandler);
	    Helper.writeDebug("starting to parse XML", null);

    	    // Parse the xml-data from our URL.
    	    xr.parse(new InputSource(url.openStream()));
    	    // Parsing has finished.

    	    // The handler now provides the parsed data to us.
    	    ParsedLocation locationObj = ioHandler.getParsedData();

    	    // format for output
    	    location = locationObj.toString();
	    Helper.writeDebug("extracted location: "+location, null);
    	} catch (Exception e) {
	    	// Any exception is only logged, and the lookup yields "".
	    	Helper.writeDebug("location lookup exception: "+e.getMessage(), null);
	    	location = "";
    	}

	    return location;
    }
}
