// Stand-in for the Facebook SDK (not the real sign-in service): an error answered by Facebook.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) { super(message); }
}
