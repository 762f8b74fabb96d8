package com.taldevio.lib.Location;

/**
 * Holds the address parts that XMLHandler fills in, and joins the non-blank ones into one display
 * string in toString.
 */
public class ParsedLocation {
	boolean USaddress = false;
	boolean ocean = false;
	// US structured address
	String streetNumber = "";
	String street = "";
	String placeName = "";
	String adminName2 = "";
	String adminName1 = "";
	// all
	String countryCode = "";
	String countryName = "";

	@Override
	public String toString() {
		String location = "";

		// Ocean results use only the trimmed place name and ignore every other field.
		if(ocean) {
			location = placeName.trim();
		}
		else {
			// Each non-blank part is followed by its separator. For example, street "Main St",
			// placeName "Springfield", adminName1 "IL" and the others blank give "Main St,
			// Springfield, IL, United States (US)". countryName and countryCode are not used here.
			if(USaddress) {
				location += (streetNumber.trim().equals("") ? "" : streetNumber+" ");
				location += (street.trim().equals("") ? "" : street+", ");
				location += (placeName.trim().equals("") ? "" : placeName+", ");
				location += (adminName2.trim().equals("") ? "" : adminName2+", ");
				location += (adminName1.trim().equals("") ? "" : adminName1+", ");
				location += "United States (US)";
			}
			else {
				location += (placeName.trim().equals("") ? "" : placeName+", ");
				location += (adminName2.trim().equals("") ? "" : adminName2+", ");
				location += (adminName1.trim().equals("") ? "" : adminName1+", ");
				// With countryName "France" and countryCode "FR", the string ends in "France
				// (FR)".
				location += (countryName.trim().equals("") ? "" : countryName+" ");
				location += (countryCode.trim().equals("") ? "" : "("+countryCode+")");
			}
		}

		return location;
	}
}
