/*
 * Turns two broadcasts into ring notices through BluetoothLeService.sendNotice. An incoming SMS
 * becomes a message_notification carrying its sender. A phone-state change in the ringing state
 * becomes a call_notification carrying the caller, which caller() resolves through the contacts.
 */
package com.obneno.ring.l8star.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

/**
 * Tells the ring of a ringing call, by the caller's name from the contacts or else the number,
 * and of an SMS, by its sender.
 */
public class PhoneReceiver extends BroadcastReceiver {
    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        // The SMS action is tested first. Any other intent is read as a phone-state change, and
        // only the ringing state sends a notice, so other states send nothing.
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            if (pdus != null && pdus.length > 0) {
                // Only the first PDU is read, so a message split over several PDUs gives one
                // notice with its sender.
                String sender = SmsMessage.createFromPdu((byte[]) pdus[0]).getOriginatingAddress();
                BluetoothLeService.sendNotice(context, "message_notification", sender == null ? "" : sender);
            }
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // With no number, the notice text is empty and no contacts lookup is made.
            BluetoothLeService.sendNotice(context, "call_notification", number == null ? "" : caller(context, number));
        }
    }

    /** The contact's name for this number, else the number. */
    private static String caller(Context context, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
                    null, null, null);
            // When several contacts match, the first row's name is used; with no row it falls
            // through to the number.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (SecurityException e) {
            // contacts not allowed: the number
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return number;
    }
}
