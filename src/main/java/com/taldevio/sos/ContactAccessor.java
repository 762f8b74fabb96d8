package com.taldevio.sos;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Picks a contact through the system contacts picker and reads its name, first phone number and
 * first e-mail address from the contacts provider.
 */
public class ContactAccessor {
    private static ContactAccessor sInstance;

    public static synchronized ContactAccessor getInstance() {
        if (sInstance == null) {
            sInstance = new ContactAccessor();
        }
        return sInstance;
    }

    public Intent getPickContactIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    /**
     * Reads the contact behind the picker's result URI. A field the contact lacks stays null.
     */
    public ContactInfo loadContact(ContentResolver contentResolver, Uri contactUri) {
        ContactInfo contactInfo = new ContactInfo();
        long contactId = -1;
        Cursor cursor = contentResolver.query(contactUri,
                new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getLong(0);
                    contactInfo.setDisplayName(cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        }
        if (contactId == -1) {
            return contactInfo;
        }
        contactInfo.setPhoneNumber(firstValue(contentResolver, Phone.CONTENT_URI, Phone.NUMBER, contactId));
        contactInfo.setEmailAddr(firstValue(contentResolver, Email.CONTENT_URI, Email.DATA, contactId));
        return contactInfo;
    }

    /** The column's value in the contact's first row of the given data table; null when it has none. */
    private static String firstValue(ContentResolver contentResolver, Uri table, String column, long contactId) {
        Cursor cursor = contentResolver.query(table, new String[] {column},
                ContactsContract.Data.CONTACT_ID + "=?", new String[] {String.valueOf(contactId)}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
