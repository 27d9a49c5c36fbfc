/*
 * Plain float width and height pair; the no-argument constructor gives zero size.
 */
package com.welbelix.lib;

public class MSizef {
    public float width;
    public float height;

    public MSizef(){
        width = 0;
        height = 0;
    }
    public MSizef(float w,float h){
        width = w;
        height = h;
    }

}
