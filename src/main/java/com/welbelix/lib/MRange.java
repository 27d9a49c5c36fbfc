/*
 * Integer span with public bounds.
 */
package com.welbelix.lib;

public class MRange {
    public int lower = 0;
    public int upper = 0;

    public MRange(){
    }
    public MRange(int l,int u){
        lower = l;
        upper = u;
    }

    /**
     * Inclusive at both ends: 2..5 contains 5, not 6.
     */
    public boolean containsPos(int pos){
        return  (pos>=lower) && (pos<=upper);
    }
}
