// Stand-in for Firebase Auth AuthCredential, what signInWithCredential takes.
package com.google.firebase.auth;

public abstract class AuthCredential {
}
