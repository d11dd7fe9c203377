/*
 * Receives a single true-or-false outcome through one onResult call.
 */
package com.wellelor.parameter.callback;

public interface BoolCallback {

    public void onResult(boolean result);

}
