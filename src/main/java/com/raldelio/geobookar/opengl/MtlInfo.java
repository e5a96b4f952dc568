/*
 * Holds one material's name, texture name and texture, three-component ambient, diffuse and
 * highlight colours, and an alpha that defaults to 1.
 */
package com.raldelio.geobookar.opengl;

import com.raldelio.geobookar.vr.Texture;

public class MtlInfo {
	public String name;
	public String textureName="";
	public Texture texture;

	public float[] ambientColor=new float[3];
	public float[] diffuseColor=new float[3];
	public float[] highLight=new float[3];
	public float alpha=1.0f;
}
