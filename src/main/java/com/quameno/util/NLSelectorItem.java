/*
 * Plain holder for one selectable entry: a name, a description, a thumbnail int and a type int.
 */
package com.quameno.util;

public class NLSelectorItem {

    public String name;
    public String desc;
    public int thumb;
    public int type;

    public NLSelectorItem(String name, String desc, int thumb, int type) {
        super();
        this.name = name;
        this.thumb = thumb;
        this.type = type;
        this.desc = desc;
    }

}
