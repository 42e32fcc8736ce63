/*
 * Wraps a billing response code with readable text built from the helper's description of that
 * code. Success means the code equals the helper's OK constant.
 */
package jp.co.dalbenia.iab.library2.util;

public class  IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Null or whitespace-only text gives just the description. Message "timeout" gives the
        // description, a newline, then "timeout".
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        }
        else {
            mMessage = IabHelper.getResponseDesc(response) + "\n" + message;
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "" + getMessage();
    }
}
