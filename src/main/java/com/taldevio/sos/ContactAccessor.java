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
        String[] idArg = new String[] {String.valueOf(contactId)};
        cursor = contentResolver.query(Phone.CONTENT_URI, new String[] {Phone.NUMBER},
                Phone.CONTACT_ID + "=?", idArg, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    contactInfo.setPhoneNumber(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        cursor = contentResolver.query(Email.CONTENT_URI, new String[] {Email.DATA},
                Email.CONTACT_ID + "=?", idArg, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    contactInfo.setEmailAddr(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return contactInfo;
    }
}
