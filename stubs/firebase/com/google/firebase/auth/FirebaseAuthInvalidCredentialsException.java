// Stand-in for Firebase Auth FirebaseAuthInvalidCredentialsException (a malformed phone number or a wrong SMS code).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
