/*
 * Serializable image record; Name and Text start as empty strings rather than null.
 */
package com.raldelio.geobookar.model;

import java.io.Serializable;

//图片信息
public class ImageInfo implements Serializable{
    public String ID;
    public String Name="";
    public String Src;
    public String Type;
    public String Text="";
}
