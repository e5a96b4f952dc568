/*
 * Groups a shader program id with the integer handles for its matrix, lighting, light position,
 * texture, position, brightness, colour and normal inputs; each is zero until something sets it.
 */
package com.raldelio.geobookar.opengl;

public class ShaderParam{
	public int mProgram;  
	public int mMVPMatrixHandle; 
	public int mModelMatrixHandle;
	public int mModelViewMatrixHandle;
	public int mViewMatrixHandle;
	public int mLightingEnabledHandle;
	public int mLighPosVecHandle;
	public int mTextureSamplerHandle;
	public int mPositionHandle; 
	public int mVBrightnessHandle;
	public int mTexCoorHandle;
	public int mColor; 
	public int mEnableTextureHandle;  
	public int mNormalHandle;
}
