/*
 * Result screen that redraws the garments chosen on ClothesChangeMainActivity onto both figures
 * and judges each outfit. It reads the comma-separated slot ids and the Minzu value from the
 * intent, then loads each garment from ClothesDBUtility. Each garment is placed using the scale of
 * the figure's background image. The outfit is then checked against every garment stored for that
 * sex and Minzu. The male runnable replaces the result text, and the female one appends to it.
 */
package com.raldelio.geobookar.clotheschange;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldelio.geobookar.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ClothesChangeOkActivity extends AppCompatActivity {
    private TextView mTextViewResult;
    private ImageView mImageViewMaleBg;
    private List<ImageView> mImageViewCoversMale = new ArrayList<>();
    private ImageView mImageViewFemaleBg;
    private List<ImageView> mImageViewCoversFemale = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clotheschange_ok);
        initControls();
    }

    private void initControls() {
        mTextViewResult = (TextView) findViewById(R.id.textViewResult);
        mImageViewMaleBg = (ImageView) findViewById(R.id.imageViewPersonMale);
        try {
            InputStream is = getAssets().open("clothes/male.png");
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();

            mImageViewMaleBg.setImageBitmap(bmp);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        mImageViewCoversMale.add((ImageView) findViewById(R.id.imageViewCoverMale1));
        mImageViewCoversMale.add((ImageView) findViewById(R.id.imageViewCoverMale2));
        mImageViewCoversMale.add((ImageView) findViewById(R.id.imageViewCoverMale3));
        mImageViewCoversMale.add((ImageView) findViewById(R.id.imageViewCoverMale4));
        mImageViewCoversMale.add((ImageView) findViewById(R.id.imageViewCoverMale5));

        mImageViewFemaleBg = (ImageView) findViewById(R.id.imageViewPersonFemale);
        try {
            InputStream is = getAssets().open("clothes/female.png");
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();

            mImageViewFemaleBg.setImageBitmap(bmp);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        mImageViewCoversFemale.add((ImageView) findViewById(R.id.imageViewCoverFemale1));
        mImageViewCoversFemale.add((ImageView) findViewById(R.id.imageViewCoverFemale2));
        mImageViewCoversFemale.add((ImageView) findViewById(R.id.imageViewCoverFemale3));
        mImageViewCoversFemale.add((ImageView) findViewById(R.id.imageViewCoverFemale4));
        mImageViewCoversFemale.add((ImageView) findViewById(R.id.imageViewCoverFemale5));

        final String MinZu = getIntent().getStringExtra("MinZu");
        // Runs after a delay so the background has been laid out; ImageView sets its image matrix
        // during layout, and setClothes reads the scale from that matrix.
        mImageViewMaleBg.postDelayed(new Runnable() {
            @Override
            public void run() {
                String maleIds = getIntent().getStringExtra("MaleIds");
                String result = setClothes(maleIds, mImageViewCoversMale, mImageViewMaleBg, "男", MinZu);
                mTextViewResult.setText(result);
            }
        }, 100);

        mImageViewFemaleBg.postDelayed(new Runnable() {
            @Override
            public void run() {
                String femaleIds = getIntent().getStringExtra("FemaleIds");
                String result = setClothes(femaleIds, mImageViewCoversFemale,
                        mImageViewFemaleBg, "女", MinZu);
                mTextViewResult.setText(mTextViewResult.getText().toString() + result);
            }
        }, 100);

        Button btnAgain = (Button) findViewById(R.id.btnAgain);
        btnAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ClothesChangeOkActivity.this,
                                           ClothesChangeMainActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Draws the garments named in Ids and returns the verdict line for one figure. Position i in
     * Ids maps to slot i in covers, and 0 entries are skipped. For each garment found, its ClassID
     * is appended to classIds in slot order; for example, "12,0,7,0,0" with classes 1 and 3 gives
     * "1,3". Any exception, such as a bad number or a missing asset, stops the loop, but the
     * verdict is still computed from the garments gathered so far.
     */
    private String setClothes(String Ids, List<ImageView> covers, ImageView imageViewBg,
                              String sex, String minzu) {
        List<ClothesInfo> list = new ArrayList<ClothesInfo>();
        String classIds = "";
        try {
            String[] array = Ids.split(",");
            for (int i = 0; i < array.length; i++) {
                int clothesId = Integer.parseInt(array[i]);
                if (clothesId != 0) {
                    ImageView imageView = covers.get(i);
                    ClothesInfo clothes = ClothesDBUtility.getClothesModel(this, clothesId);
                    if (clothes != null) {
                        list.add(clothes);
                        classIds += clothes.ClassID + ",";

                        InputStream is = getAssets().open("clothes/img/" + clothes.Name + ".png");
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();

                        //算出缩放的比例
                        float[] values = new float[9];
                        imageViewBg.getImageMatrix().getValues(values);
                        float scale = values[android.graphics.Matrix.MSCALE_X];

                        imageView.setImageBitmap(bmp);

                        android.graphics.Matrix matrix = imageView.getImageMatrix();
                        matrix.postScale(scale, scale);
                        imageView.setImageMatrix(matrix);

                        int imgWidth = (int) (bmp.getWidth() * scale);
                        int imgHeight = (int) (bmp.getHeight() * scale);

                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imgWidth, imgHeight);
                        lp.gravity = Gravity.START | Gravity.TOP;
                        lp.leftMargin = (int) (clothes.X * scale);
                        lp.topMargin = (int) (clothes.Y * scale);
                        imageView.setLayoutParams(lp);

                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (!classIds.equals("")) {
                classIds = classIds.substring(0, classIds.length() - 1);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Failure is the default and stays when no garment was found.
        String result = minzu + "服装搭配不正确，请重试！";
        int n = list.size();
        if (n > 0) {
            boolean isSame = true;
            for (int i = 0; i < n; i++) {
                ClothesInfo item = list.get(i);
                // Every picked garment must match both the figure's sex and the chosen Minzu.
                if (!item.Sex.equals(sex) || !item.MinZu.equals(minzu)) {
                    isSame = false;
                    break;
                }
            }

            // The picked classes, in slot order, must equal the class list of all stored garments
            // for this Minzu and sex, in the order getClothes returns them, one entry per garment.
            if (isSame && getAllClothesClassStr(minzu, sex).equals(classIds)) {
                result = minzu + "服装搭配正确，恭喜您！";
            }
        }

        // Prefixes the sex and "性：" so the two appended verdicts can be told apart.
        return sex + "性：" + result;
    }

    /**
     * Joins the ClassIDs of every garment stored for the Minzu and sex, such as "1,2,3", and
     * returns "" when none match.
     */
    private String getAllClothesClassStr(String minzu, String sex) {
        List<ClothesInfo> clothes = ClothesDBUtility.getClothes(this, "minzu='" + minzu + "'" +
                                                                          " and sex = '" + sex + "'");
        String result = "";
        for (ClothesInfo item: clothes) {
            result += item.ClassID + ",";
        }
        if (!result.equals("")) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }
}
