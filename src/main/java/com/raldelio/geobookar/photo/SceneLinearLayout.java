/*
 * Fills a horizontal strip with clickable thumbnails for the scenes named in a string-array
 * resource chosen by group id. A click marks that thumbnail selected and reports its scene name to
 * the listener; without a listener, a click leaves the selection unchanged. The selection is kept
 * as a group id plus an index, so it survives switching to another group and is highlighted again
 * when its group is shown. The next and previous moves work by simulating a click on the
 * neighbouring thumbnail.
 */
package com.raldelio.geobookar.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldelio.geobookar.R;

import java.io.IOException;
import java.io.InputStream;

/** 场景选择线性布局容器类，设置场景组，场景缩略图等处理 */
public class SceneLinearLayout extends LinearLayout {

    /**
     * Names in the currently shown group, indexed like the child views.
     */
    private String[] sceneImageNames =null;
    private String curSelSceneGroupId=null;                //当前选择的场景组
    /**
     * Index into the selected group, which can differ from the shown group.
     */
    private int curSelSceneItemIndex=0;                        //当前选择的场景索引
    private OnSceneChangeListener sceneChangeListener =null;
    private Context context;

    /** 场景选择线性布局容器类构造函数 */
    public SceneLinearLayout(Context context) {
        super(context);
        this.context = context;
    }

    /** 场景选择线性布局容器类构造函数 */
    public SceneLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /** 设置场景组 */
    public void setSceneGroup(final String sceneGroupId) {

        //清空原有的内容
        this.removeAllViews();

        // getIdentifier returns 0 for an unknown group name, and getStringArray then throws
        // Resources.NotFoundException.
        int arrayId = this.getResources().getIdentifier(sceneGroupId, "array", context.getPackageName());
        sceneImageNames = context.getResources().getStringArray(arrayId);

        //图片边框尺寸
        final int px = (int) this.getResources().getDimension(R.dimen.photo_scene_image_size);
        // One params object is shared by all thumbnails; the margins of 10 are raw pixels, unlike
        // the size taken from a dimension resource.
        final LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(px,px);
        imageViewParams.gravity=Gravity.CENTER_VERTICAL;
        imageViewParams.rightMargin = 10;
        imageViewParams.leftMargin = 10;

        //循环加载场景缩略图到控件
        setOrientation(LinearLayout.HORIZONTAL);
        for(int i=0,n=sceneImageNames.length;i<n;i++){
            //为每个图片创建ImageView控件
            final ImageView imageView = new ImageView(context);
            imageView.setClickable(true);
            imageView.setLayoutParams(imageViewParams);
            //如果无背景色设置
            if(!(i==0 && sceneGroupId.equals("sceneGroup1"))){
                Bitmap bmp = null;
                try {
                    //加载背景缩略图
                    InputStream is = context.getAssets().open("phototemplate/small_" + sceneImageNames[i] + ".png");
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageView.setImageBitmap(bmp);
            }
            //记录图像控件中图片的序号索引到Tag中
            imageView.setTag(i);

            //设置背景图为图层，按点击状态选择不同背景
            imageView.setBackgroundResource(R.drawable.dragonmap_selector_bg_scene_image);

            //加入到容器中
            this.addView(imageView);

            //设置ImageView事件监听及处理
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //通知滚动到当前
                    int sceneIndex = Integer.parseInt(imageView.getTag().toString());
                    // Both the selection change and the notification depend on a listener being
                    // set.
                    if(sceneChangeListener != null) {
                        setSceneItem(sceneGroupId,sceneIndex);
                        sceneChangeListener.onSceneChange(sceneImageNames[sceneIndex]);
                    }
                }
            });
        }
        // The earlier choice is highlighted again only when its own group is reloaded; the saved
        // index must still fit that group's size.
        if(sceneGroupId.equals(curSelSceneGroupId)){
            this.getChildAt(curSelSceneItemIndex).setSelected(true);
        }
    }

    /** 设置当前场景项 */
    public void setSceneItem(String sceneGroupId,int sceneItemIndex){

        //先将其它项控件的选中状态去除
        int n = this.getChildCount();
        for(int i=0;i<n;i++){
            this.getChildAt(i).setSelected(false);
        }
        // sceneItemIndex must be a valid child index, otherwise getChildAt returns null and this
        // line throws.
        this.getChildAt(sceneItemIndex).setSelected(true);
        curSelSceneGroupId = sceneGroupId;
        curSelSceneItemIndex = sceneItemIndex;
    }

    /** 返回当前选择的场景组件的名称（选择所在的场景组，不一定是正在显示的组） */
    public String getSelSceneName(){
        // The name is resolved from the selected group's array rather than sceneImageNames, so it
        // stays correct while another group is shown; setSceneItem must have run first.
        int arrayId = this.getResources().getIdentifier(curSelSceneGroupId, "array", context.getPackageName());
        return context.getResources().getStringArray(arrayId)[curSelSceneItemIndex];
    }

    /** 取得当前选择场景项的索引 */
    public int getSelSceneIndex(){
        return curSelSceneItemIndex;
    }

    /** 移动到下一个场景 */
    public ImageView moveToNextScene(){
        ImageView iv;
        // The bound uses the shown group's length. Example: with 5 scenes and index 4, 5 < 5 fails
        // and null is returned.
        if(curSelSceneItemIndex + 1 < sceneImageNames.length){
            iv = (ImageView)this.getChildAt(curSelSceneItemIndex + 1);//当前的变了
            iv.performClick();                                        //调一下onClick事件，主要处理一下选择高亮框
        }else{
            iv=null;
        }

        return iv;
    }

    /** 移动到上一个场景 */
    public ImageView moveToPreScene(){
        ImageView iv;
        // Returns null at index 0; otherwise the simulated click moves the selection back by one
        // when a listener is set.
        if(curSelSceneItemIndex - 1 >= 0){
            iv = (ImageView)this.getChildAt(curSelSceneItemIndex - 1);//当前的变了
            iv.performClick();                                        //调一下onClick事件，主要处理一下选择高亮框
        }else{
            iv=null;
        }

        return iv;
    }

    /** 设置场景变化事件监听器 */
    public void setSceneChangeListener(OnSceneChangeListener pOnSceneChangeListener){
        // Passing null stops notifications, and clicks then no longer change the selection.
        sceneChangeListener = pOnSceneChangeListener;
    }

    /** 场景变化事件监听器接口 */
    public static interface OnSceneChangeListener {
        public void onSceneChange(String sceneName);
    }
}
