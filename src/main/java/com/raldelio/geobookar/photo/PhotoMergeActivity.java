/*
 * Lets the user drag and zoom a photo under an optional decoration image, then renders both into
 * one bitmap and saves it as a JPEG. The photo is decoded from the file path passed in the intent,
 * and the decoration is loaded from assets. After the first layout pass, the grey bands above and
 * below the decoration are sized to the empty margin left by its scaled display. Saving maps the
 * photo's on-screen matrix back into the decoration's own pixel space, so the output has the
 * decoration bitmap's size rather than the screen's; without a decoration the photo alone is
 * scaled to an 800-pixel-wide image. A successful save registers the file with the media store,
 * opens the photo viewer and finishes, and destroying the activity empties the cache folder.
 */
package com.raldelio.geobookar.photo;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrario.baselib.utility.Utility;
import com.raldelio.geobookar.R;
import com.raldelio.geobookar.ui.BaseActivity;
import com.raldelio.geobookar.utility.MyUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** 将拍照或导入的照片与嵌入的中心装饰图大小适应，并调整位置后，保存为原始大小的图片 */
public class PhotoMergeActivity extends BaseActivity {

    /**
     * The photo view receives the drag and zoom touches; the scene view stays as laid out, and its
     * image matrix is read back when saving.
     */
    private ImageView imageViewPhoto,imageViewScene;
    /**
     * Either may be null: the photo when the file cannot be decoded, the scene when the scene name
     * is "0".
     */
    private Bitmap bitmapPhoto,bitmapScene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_merge);

        //设置状态栏颜色
        MyUtility.enableTranscent(this, R.color.yt_color_transcent);
        this.setTitle("可移动和调整大小");

        //取得拍照或导入的照片文件路径
        Intent intent = getIntent();
        String photoPath = intent.getStringExtra("PhotoPath");
        // The scene name must be present, since it is compared with "0" below, and "0" selects no
        // decoration.
        String sceneName = intent.getStringExtra("SceneName");

        //加载照片
        bitmapPhoto = BitmapFactory.decodeFile(photoPath);
        imageViewPhoto = (ImageView)findViewById(R.id.dragonmap_imagePhoto);
        // An undecodable photo leaves the view empty; savePhoto later rejects it with a failure
        // toast.
        if(bitmapPhoto != null){
            imageViewPhoto.setImageBitmap(bitmapPhoto);
        }
        //设置拖拽缩放事件监听器
        imageViewPhoto.setOnTouchListener(new DragZoomImageTouchListener());

        //加载中心装饰图片
        imageViewScene = (ImageView)findViewById(R.id.dragonmap_imageScene);
        if(!sceneName.equals("0")){
            bitmapScene = Utility.getBitmapFromAsset(this,"phototemplate/" + sceneName + ".png");
        }else{
            bitmapScene = null;
        }

        imageViewScene.setImageBitmap(bitmapScene);
        ViewTreeObserver vto = imageViewScene.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the band sizing run once, on the first layout
                // where the view has a real height.
                imageViewScene.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //计算中心装饰图的真实顶部或底部高度，其上下灰半透明背景区为不可移动和缩放的区域
                int coverHeight = 0;
                if(bitmapScene != null){
                    int top = imageViewScene.getHeight();
                    float delt = Utility.getImageViewBitmapDisplayHeight(imageViewScene);
                    // Example: a view 1200 high showing the image 800 high gives 200-pixel bands
                    // at top and bottom; with no scene both bands are 0 high.
                    coverHeight = (int) ((top - delt) / 2);
                }
                //动态更新灰色区高度
                View coverTop = findViewById(R.id.dragonmap_coverTop);
                View coverBottom = findViewById(R.id.dragonmap_coverBottom);
                coverTop.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, coverHeight,Gravity.TOP));
                coverBottom.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, coverHeight,Gravity.BOTTOM));
            }

        });

        //所有设备都显示菜单按钮
        setOverflowShowingAlways();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 加载菜单布局文件
        getMenuInflater().inflate(R.menu.menu_photo_merge, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_photo_save){
            savePhoto();
        }
        // Returns true for every item, so every menu selection is reported as handled here.
        return true;
    }

    /** 设置所有设备都显示菜单按钮 */
    private void setOverflowShowingAlways() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Overwrites a private field of this context's ViewConfiguration through reflection;
            // if the field is missing or inaccessible, the exception is only printed and menus
            // keep their default behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 将照片与装饰图合并并保存为原始尺寸大小的文件 */
    private void savePhoto(){
        //照片文件无法解码时无可合并的照片
        if (bitmapPhoto == null) {
            Toast.makeText(getApplication(), getResources().getString(R.string.msg_save_fail), Toast.LENGTH_SHORT).show();
            return;
        }

        //因中心装饰图未缩放，所以以图像大小及手机所显示的尺寸比例来推算原始图像与手机所显示出来的图像的区别，再还原到原始尺寸
        Bitmap bitmap;

        //有中心装饰图的情况
        if(bitmapScene != null) {
            //获取图片控件的真实大小（比控件小）
            int realHeightScene = imageViewScene.getDrawable().getBounds().height();
            // The drawable bounds give the scene bitmap's own size, which becomes the output size.
            int realWidthScene = imageViewScene.getDrawable().getBounds().width();

            //获取图片控件的当前位置参数信息，包括平移与缩放比例参数
            Matrix matrixScene = imageViewScene.getImageMatrix();
            float[] valuesScene = new float[10];
            matrixScene.getValues(valuesScene);
            //取得缩放比例
            float sxScene = valuesScene[Matrix.MSCALE_X];
            // These factors convert scene-bitmap pixels to screen pixels; dividing by them goes
            // the other way.
            float syScene = valuesScene[Matrix.MSCALE_Y];
            //计算顶部或底部的灰白色区域的高度
            float delt = imageViewScene.getHeight();
            // The view height expressed in scene-bitmap pixels, minus the bitmap height, halved,
            // is the blank margin above the image. Example: view 1200, sy 0.5, bitmap 2000 high
            // gives (2400 - 2000) / 2 = 200.
            int coverHeight = (int) ((delt / syScene - realHeightScene) / 2);


            //使用真实的图片大小来建立保存照片的位图
            bitmap = Bitmap.createBitmap(realWidthScene, realHeightScene, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            //设置背景为白色
            canvas.drawColor(Color.WHITE);

            //按比例缩放还原照片到原始大小并画到输出图片中
            Matrix matrixPhotoNew = imageViewPhoto.getImageMatrix();
            // The dragged photo's screen coordinates are divided by the scene scale, then shifted
            // up by the margin, so the photo keeps its place relative to the decoration in the
            // output pixel grid.
            matrixPhotoNew.postScale(1.0f / sxScene, 1.0f / syScene);
            matrixPhotoNew.postTranslate(0, -coverHeight);
            canvas.drawBitmap(bitmapPhoto, matrixPhotoNew, paint);

            //按比例缩放还原场景图片为原始大小并画到输出图片中
            Matrix matrixSceneNew = new Matrix();
            // Copied so the post operations below do not change the matrix read from the scene
            // view.
            matrixSceneNew.set(matrixScene);
            matrixSceneNew.postScale(1.0f / sxScene, 1.0f / syScene);
            matrixSceneNew.postTranslate(0, -coverHeight);
            // Drawn after the photo so the decoration lies on top of it.
            canvas.drawBitmap(bitmapScene, matrixSceneNew, paint);
        }
        //无中心装饰图，只保存移动过和缩放过的照片
        else{
            Rect rectSrc = new Rect(0, 0, bitmapPhoto.getWidth(), bitmapPhoto.getHeight());
            // The width is fixed at 800 and the height keeps the aspect ratio, truncated by
            // integer division: a 4000x3000 photo gives 800x600, and a 1000x333 photo gives
            // 800x266.
            Rect rectTo = new Rect(0, 0, 800,bitmapPhoto.getHeight()*800/bitmapPhoto.getWidth());
            bitmap = Bitmap.createBitmap(rectTo.width(), rectTo.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            //设置背景为白色
            canvas.drawColor(Color.WHITE);

            canvas.drawBitmap(bitmapPhoto, rectSrc, rectTo, paint);
        }

        //生成照片保存文件名及保存路径同时生成Content标题、名称等
        String path = this.getExternalFilesDir(null) + getResources().getString(R.string.path_photo_save);
        File fPath = new File(path);
        if (!fPath.exists()) {
            fPath.mkdirs();
        }
        long dateTaken = System.currentTimeMillis();
        // Names have one-second resolution, so two saves within the same second share a name and
        // the later write replaces the earlier file.
        String filename = DateFormat.format("yyyy-MM-dd kk.mm.ss", dateTaken).toString();
        String displayName = filename + ".jpg";
        String filePath = path + displayName;

        //保存为JPEG格式图像到SD卡存储区
        boolean saved = false;
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            try {
                // Quality 100 is the maximum JPEG quality; saved follows the result of compress,
                // and the stream is closed even if compress throws.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
            //将保存的图片写入到Content
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.TITLE, filename);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            // The DATA column records the absolute file path, so the media store entry points at
            // the file just written.
            values.put(MediaStore.Images.Media.DATA, filePath);
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            bitmap.recycle();
            Toast.makeText(getApplication(), getResources().getString(R.string.msg_save_ok), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //照片文件未写成时留在本窗口，可再次保存
        if (!saved) {
            Toast.makeText(getApplication(), getResources().getString(R.string.msg_save_fail), Toast.LENGTH_SHORT).show();
            return;
        }

        //跳转到查看照片窗口
        MyUtility.gotoViewPhotosActivity(this);
        // Finishing leads to onDestroy, which empties the cache folder.
        this.finish();
    }

    /** 删除缓存中的处理拍照图片的文件夹 */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        //判断是否是拍照和处理照片重拍等操作而设置的缓存
        String pathCache = this.getExternalFilesDir(null) + getResources().getString(R.string.path_photo_base) + "/cache";
        File fPathCache =new File(pathCache);
        if(fPathCache.exists()){
            File[] files = fPathCache.listFiles();
            for(int i = 0; i < files.length; i++){
                files[i].delete();
            }
        }
    }
}
