// Stand-in for the Facebook SDK (not the real sign-in service): the sign-in dialog failed.
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) { super(message); }
}
