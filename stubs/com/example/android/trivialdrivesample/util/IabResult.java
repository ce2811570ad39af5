// Stand-in for Google Play in-app billing (not the real store): the result of a billing call.
package com.example.android.trivialdrivesample.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() { return response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + message + " (response " + response + ")"; }
}
