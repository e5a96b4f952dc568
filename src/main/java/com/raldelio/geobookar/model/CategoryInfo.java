/*
 * Plain holder that pairs a category's ID with its display Name.
 */
package com.raldelio.geobookar.model;

//分类信息
public class CategoryInfo {
    public String ID;
    public String Name;
}
