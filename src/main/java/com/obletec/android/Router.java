/*
 * Declares two no-argument actions, rateDialog and sendRequest, for an implementing class to
 * perform.
 */
package com.obletec.android;

public interface Router {
    void rateDialog();

    void sendRequest();
}
