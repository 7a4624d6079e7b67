/*
 * Holds a serializable label and code pair; CharUtils.containsCode matches strings against code,
 * ignoring case.
 */
package app.swipe;

import java.io.Serializable;

public class CardRecord implements Serializable{

    public String label;

    public String code;

    public CardRecord() {

    }

    public CardRecord(String label, String code, String s) {
        this.label = label;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

}
