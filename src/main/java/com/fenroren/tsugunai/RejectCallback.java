/*
 * Receives a failure's code, message and the exception behind it.
 */
package com.fenroren.tsugunai;

public interface RejectCallback {
    void invoke(String code, String message, Exception e);
}
