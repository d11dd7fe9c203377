/*
 * Holds a state, a free quantity, an amount and a code as public fields, with no accessors.
 */
package com.wellelor.camera.tencent.beans;

public class ValidaCodeBean {

    public int State;

    public int FreeQty;

    public float Amount;

    public String Code;

}
