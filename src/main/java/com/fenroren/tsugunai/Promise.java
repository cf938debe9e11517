package com.fenroren.tsugunai;

/**
 * A result that arrives later. It settles once: the first resolve or reject is handed on to its
 * callback, and any later one is ignored.
 */
public class Promise {
    private final ResolveCallback resolveCallback;
    private final RejectCallback rejectCallback;
    private boolean settled;

    public Promise(ResolveCallback resolveCallback, RejectCallback rejectCallback) {
        this.resolveCallback = resolveCallback;
        this.rejectCallback = rejectCallback;
    }

    public void resolve(Object value) {
        if (settled) {
            return;
        }
        settled = true;
        resolveCallback.invoke(value);
    }

    public void reject(String code, String message, Exception e) {
        if (settled) {
            return;
        }
        settled = true;
        rejectCallback.invoke(code, message, e);
    }
}
