/*
 * Receives the value when a Promise settles by its first resolve.
 */
package com.fenroren.tsugunai;

public interface ResolveCallback {
    void invoke(Object value);
}
