/*
 * Serializable model record with a source path, two angles that start at zero, and an IsEarth flag
 * that defaults to false.
 */
package com.raldelio.geobookar.model;

import java.io.Serializable;

//模型信息
public class ModelInfo implements Serializable {
    public String ID;
    public String Name;
    public String Src;
    public float XAngle=0;
    public float YAngle=0;
    public boolean IsEarth=false;
}
