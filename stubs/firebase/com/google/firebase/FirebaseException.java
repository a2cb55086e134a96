// Stand-in for Firebase core FirebaseException, the base of the Firebase errors (a checked exception, as in the library).
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
