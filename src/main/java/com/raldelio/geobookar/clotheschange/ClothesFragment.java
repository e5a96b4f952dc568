/*
 * Shows the clothes of one category as a grid of asset images and passes a tapped item to the host
 * activity. onCreate loads the rows for the category and the activity's current sex, and
 * changeData reloads them for another sex. The inner adapter reads the fragment's list field on
 * each call, so replacing that field is enough for the grid to see new rows. The host must be a
 * ClothesChangeMainActivity, because the fragment casts it to that type to get the sex and to call
 * changeClothes.
 */
package com.raldelio.geobookar.clotheschange;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.raldelio.geobookar.R;

import java.io.InputStream;
import java.util.List;

/**
 * 服装分类
 * 
 */
public class ClothesFragment extends Fragment {

	/**
	 * Used when no arguments were set; otherwise the TypeID argument replaces it.
	 */
	private int mClassId = 1;
	private List<ClothesInfo> list = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mClassId = getArguments().getInt("TypeID");
		}
		String sex = ((ClothesChangeMainActivity) getActivity()).getCurSex();
		list = ClothesDBUtility.getClothes(getActivity(), "class = " + mClassId
				+ " and sex = '" + sex + "'");
	}

	public void changeData(String sex) {
		if (list != null) {
			list.clear();
			list = null;
		}
		// If this runs before onCreateView, the adapter is still null and only the list is
		// replaced; the grid reads the new list once it is built.
		list = ClothesDBUtility.getClothes(getActivity(), "class = " + mClassId
            + " and sex = '" + sex + "'");
		if(mImageAdapter != null){
			mImageAdapter.notifyDataSetChanged();
			mGridViewClothes.setAdapter(mImageAdapter);
		}
	}

	private GridView mGridViewClothes;
	
	private ImageAdapter mImageAdapter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_clothes, container,
				false);
		mGridViewClothes = (GridView) view
				.findViewById(R.id.gridviewClothes);
		mImageAdapter = new ImageAdapter();
		mGridViewClothes
				.setAdapter(mImageAdapter);
		mGridViewClothes
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position indexes the same list whose size getCount reports.
						ClothesInfo model = list.get(position);
						ClothesChangeMainActivity activity = (ClothesChangeMainActivity) getActivity();
						activity.changeClothes(model);
					}
				});
		return view;
	}

	/**
	 * getItem and getItemId return fixed values, so item data is taken from list directly.
	 */
	private class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_gridview_clothes,
						null);
				holder = new ViewHolder();
				holder.mImageView = (ImageView) convertView
						.findViewById(R.id.itemimageViewClothes);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Recycled views must load the image of the current position
			holder.bmp = null;
			// An item named shirt loads clothes/img/shirt.png. A missing file or a failed decode
			// is printed and leaves bmp null, so the cell shows no image.
			AssetManager assetMgr = getActivity().getAssets();
			InputStream is = null;
			try {
				is = assetMgr.open("clothes/img/"
						+ list.get(position).Name + ".png");
				Bitmap bmp = BitmapFactory.decodeStream(is);
				is.close();
				holder.bmp = bmp;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			holder.mImageView.setImageBitmap(holder.bmp);
			return convertView;
		}

	}

	public static class ViewHolder {
		public ImageView mImageView;
		public Bitmap bmp;
	}
}
