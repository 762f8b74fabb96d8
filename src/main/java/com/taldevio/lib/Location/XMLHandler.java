/*
 * Turns a SAX event stream of geocoding XML into one ParsedLocation, which getParsedData returns
 * after parsing. startElement sets one intag flag for each element whose text is wanted,
 * characters copies text into the matching field while that flag is set, and endElement clears it.
 * An address element marks the result as a US address and a geoname element clears that mark,
 * while an ocean element switches the result to ocean mode. For name and fcode pairs, the name
 * text is held in strName until the following fcode decides whether it becomes adminName2,
 * adminName1 or placeName.
 */
package com.taldevio.lib.Location;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler{
    // ===========================================================
    // Fields
    // ===========================================================
    private boolean intag_street = false;
    private boolean intag_streetNumber = false;
    private boolean intag_placeName = false;
    private boolean intag_adminName2 = false;
    private boolean intag_adminName1 = false;
    private boolean intag_countryCode = false;
    private boolean intag_countryName = false;
    private boolean intag_name = false;
    private boolean intag_fcode = false;

    /**
     * strName keeps the text of the last name element until an fcode element assigns it to a
     * field. strFcode keeps that fcode text.
     */
    private String strName;
    private String strFcode;

    /**
     * Created anew in startDocument, so it reflects only the last document parsed and is null
     * before any parse.
     */
    private ParsedLocation locationObj;


    // ===========================================================
    // Getter & Setter
    // ===========================================================
    public ParsedLocation getParsedData() {
        return locationObj;
    }

    // ===========================================================
    // Methods
    // ===========================================================
    @Override
    public void startDocument() throws SAXException {
        this.locationObj = new ParsedLocation();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName,
                    Attributes atts) throws SAXException {
    	// An element not listed here sets no flag, so characters ignores its text.
    	if (localName.equals("address")) {
            this.locationObj.USaddress = true;
        }
    	else if (localName.equals("geoname")) {
            // A geoname after an address clears the US mark again, so whichever of the two comes
            // last decides the format toString uses.
            this.locationObj.USaddress = false;
        }
        else if (localName.equals("ocean")) {
            // The ocean mark is never cleared here, and while it is set each name's text also
            // becomes the place name.
            this.locationObj.ocean = true;
        }
    	else if (localName.equals("street")) {
            this.intag_street = true;
        }
        else if (localName.equals("streetNumber")) {
            this.intag_streetNumber = true;
        }
        else if (localName.equals("placename")) {
            this.intag_placeName = true;
        }
        else if (localName.equals("adminName2")) {
            this.intag_adminName2 = true;
        }
        else if (localName.equals("adminName1")) {
            this.intag_adminName1 = true;
        }
        else if (localName.equals("countryCode")) {
            this.intag_countryCode = true;
        }
    	else if (localName.equals("countryName")) {
            this.intag_countryName = true;
        }
        else if (localName.equals("name")) {
            this.intag_name = true;
        }
        else if (localName.equals("fcode")) {
            this.intag_fcode = true;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
                    throws SAXException {
        if (localName.equals("street")) {
            this.intag_street = false;
        }
        else if (localName.equals("streetNumber")) {
            this.intag_streetNumber = false;
        }
        else if (localName.equals("placename")) {
            this.intag_placeName = false;
        }
        else if (localName.equals("adminName2")) {
            this.intag_adminName2 = false;
        }
        else if (localName.equals("adminName1")) {
            this.intag_adminName1 = false;
        }
        else if (localName.equals("countryCode")) {
            this.intag_countryCode = false;
        }
        else if (localName.equals("countryName")) {
            this.intag_countryName = false;
        }
        else if (localName.equals("name")) {
            this.intag_name = false;
        }
        else if (localName.equals("fcode")) {
            this.intag_fcode = false;
        }
    }

    /** Gets called on the following structure:
     * <tag>characters</tag> */
    @Override
    public void characters(char ch[], int start, int length) {
        // The first true flag in this order wins. Each call assigns the field rather than
        // appending, so if one element's text arrives in several calls, only the last piece is
        // kept.
        if(this.intag_street) {
            this.locationObj.street = new String(ch, start, length);
        }
        else if(this.intag_streetNumber) {
            this.locationObj.streetNumber = new String(ch, start, length);
        }
        else if(this.intag_placeName) {
            this.locationObj.placeName = new String(ch, start, length);
        }
        else if(this.intag_adminName2) {
            this.locationObj.adminName2 = new String(ch, start, length);
        }
        else if(this.intag_adminName1) {
            this.locationObj.adminName1 = new String(ch, start, length);
        }
        else if(this.intag_countryCode) {
            this.locationObj.countryCode = new String(ch, start, length);
        }
        else if(this.intag_countryName) {
            this.locationObj.countryName = new String(ch, start, length);
        }
        else if(this.intag_name) {
        	// In ocean mode the name goes straight to placeName. Otherwise it waits for the fcode
        	// that follows.
        	this.strName = new String(ch, start, length);
        	if(this.locationObj.ocean) {
        		this.locationObj.placeName = strName.toString();
        	}
        }
        else if(this.intag_fcode) {
        	this.strFcode = new String(ch, start, length);
        	// ADM2 and ADM1 go to the two admin fields, and any other code makes the held name the
        	// place name.
        	if(this.strFcode.equals("ADM2")) {
                this.locationObj.adminName2 = strName.toString();
        	}
        	else if(this.strFcode.equals("ADM1")) {
                this.locationObj.adminName1 = strName.toString();
        	}
        	else {
        		// it's a place
            	this.locationObj.placeName = strName.toString();
        	}
        }
    }
}
