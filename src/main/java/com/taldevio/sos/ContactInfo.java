/*
 * Holds one contact's display name, phone number and email address as plain mutable strings, each
 * set and read on its own with no checks.
 */
package com.taldevio.sos;

public class ContactInfo {
    /**
     * All three fields start as null, and each getter returns null until its setter is called.
     */
    private String mDisplayName;
    private String mPhoneNumber;
    private String mEmailAddr;
    
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }
    
    public String getDisplayName() {
        return mDisplayName;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }
    
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * Stores the string as given, so null or empty values are accepted.
     */
    public void setEmailAddr(String emailAddr) {
        mEmailAddr = emailAddr;
    }
    
    public String getEmailAddr() {
        return mEmailAddr;
    }
}
