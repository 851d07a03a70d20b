/*
 * Receives a SipTransaction's 100, 180/183 and final-response notifications.
 */
package com.welrarel.sip;

public interface TransactionListener {

    void onTrying();

    void onRinging(int statusCode);

    void onFinalResponse(int statusCode, String method);

}
