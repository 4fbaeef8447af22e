/*
 * Holds five public float values in one mutable object.
 */
package com.brisato.lib.vr.engine;

public final class FloatParams {
    public float first;
    
    public float second;
    
    public float third;
    
    public float fourth;
    
    public float fifth;
}
