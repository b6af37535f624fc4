/*
 * Listens for SMS broadcasts and, only when both the SMS read and receive permissions are granted,
 * rebuilds each message from the raw PDUs. Messages that contain a fixed keyword have their last
 * six characters forwarded as a challenge code to two screens held by the library singleton: the
 * insert-challenge fragment and the sign-in insert-challenge fragment. Each hand-off has its own
 * try block, so a missing or failing screen does not stop the other. A message without the keyword
 * ends processing of the whole broadcast.
 */
package nordarex.com.pay_lib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsMessage;
import android.util.Log;

import nordarex.com.pay_lib.newSignInFlux.NordaRex_InsertChallengeSignInFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NordaRex_SMSLog extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle;
        // Without both permissions the broadcast is ignored entirely.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED){
            final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
            // Only the standard SMS-received action is handled.
            if (intent.getAction().equals(SMS_RECEIVED)) {
                bundle = intent.getExtras();
                if (bundle != null) {
                    try {
                        // Each PDU is one message part, and each is decoded and checked on its
                        // own.
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        SmsMessage[] msgs = new SmsMessage[pdus.length];
                        for (int i = 0; i < msgs.length; i++) {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            String msg_from = msgs[i].getOriginatingAddress();
                            String msg_body = msgs[i].getMessageBody();
                            msg_body.split("\\s+");
                            // The keyword check ignores case on both sides.
                            if (msg_body.toLowerCase().contains("4all".toLowerCase())){
                                String tolog = "Log: [" + getreadabledate() + "] New Message - " + msg_from + "\n";
                                Log.d("Got", tolog);
                                // the challenge code is the last six characters of the message
                                try {
                                    // Either screen may be absent; its exception is printed and
                                    // the code continues.
                                    NordaRex_InsertChallengeFragment insertChallenge = NordaRex_Lib4all.getInstance().getInsertChallenge();
                                    insertChallenge.insertChallenge(msg_body.substring(msg_body.length() - 6));
                                } catch (Exception e){e.printStackTrace();}
                                try{
                                    NordaRex_InsertChallengeSignInFragment insertChallenge = NordaRex_Lib4all.getInstance().getSignInInsertChallenge();
                                    insertChallenge.sendChallenge(msg_body.substring(msg_body.length() - 6));
                                } catch (Exception e){e.printStackTrace();}
                            } else {
                                // Returning here also skips any later parts of the same broadcast.
                                Log.e("Got : ", "Invalid message. Must ignore it.");
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Failures such as a missing "pdus" extra are logged with the exception's
                        // message.
                        Log.d("Exception caught", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns the current time as a readable date
     *
     * @return String date
     */
    public String getreadabledate() {
        long milles = System.currentTimeMillis();
        // The month name and format come from the device's default locale.
        SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy HH:mm",Locale.getDefault());
        Date resultdate = new Date(milles);
        return df.format(resultdate);
    }

}
