package com.raldelio.geobookar.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//知识对象信息
public class ObjectInfo implements Serializable {
    /**
     * Type is img, mp3 or mp4; the images list is filled only for img objects.
     */
    public String ID;
    public String Name;
    public String Page;
    public String Type;
    public String Src;
    public List<ImageInfo> images = new ArrayList<>();
}
