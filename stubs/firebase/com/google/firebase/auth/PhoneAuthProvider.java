// Stand-in for Firebase Auth PhoneAuthProvider: "sends" a random 6-digit code per verification id, answering
// onCodeSent on the main thread and onCodeAutoRetrievalTimeOut after the timeout; no SMS is auto-retrieved.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final Random random = new Random();
    // verification id -> {phone number, code}
    private static final Map<String, String[]> sessions = new HashMap<>();
    private static String lastCode;
    private static int lastId;

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * The activity is ignored, so callbacks still run after it stops, whereas the library ties
     * them to that activity's lifecycle.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken forceResendingToken) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                            "The format of the phone number provided is incorrect."));
                }
            });
            return;
        }
        final String verificationId;
        synchronized (sessions) {
            verificationId = "verification-" + (++lastId);
            lastCode = String.format("%06d", random.nextInt(1000000));
            sessions.put(verificationId, new String[]{phoneNumber, lastCode});
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeAutoRetrievalTimeOut(verificationId);
            }
        }, unit.toMillis(timeout));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    // Stand-in only: the code the last verifyPhoneNumber call "sent", for tests to type in.
    public static String getLastCode() {
        synchronized (sessions) {
            return lastCode;
        }
    }

    static String phoneNumberFor(PhoneAuthCredential credential) {
        synchronized (sessions) {
            String[] session = sessions.get(credential.verificationId);
            // Sessions are never removed, so the same id and code sign in again any number of
            // times, unlike the library, where a code expires.
            return session != null && session[1].equals(credential.smsCode) ? session[0] : null;
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
