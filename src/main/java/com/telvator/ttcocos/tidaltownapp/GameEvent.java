/*
 * Mutable record of one game event with a name, three details, level, value and an untyped data
 * table.
 */
package com.telvator.ttcocos.tidaltownapp;

import java.util.Hashtable;

public class GameEvent {
    public String name;
    public String details1;
    public String details2;
    public String details3;

    public int level;
    public int value;
    public Hashtable data;
}
