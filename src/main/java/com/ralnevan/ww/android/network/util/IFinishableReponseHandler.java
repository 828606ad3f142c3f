/*
 * Declares onFinish, a callback with no arguments and no result.
 */
package com.ralnevan.ww.android.network.util;

public interface IFinishableReponseHandler {
    void onFinish();

}
