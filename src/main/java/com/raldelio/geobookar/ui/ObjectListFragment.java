/*
 * Reads a section ID from the fragment arguments, loads that section's objects through MyUtility,
 * and shows each object with its name, page, type icon and thumbnail. Tapping a row opens that
 * object's detail page.
 */
package com.raldelio.geobookar.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrario.baselib.baseadapter.CommonAdapter;
import com.dalrario.baselib.baseadapter.ViewHolder;
import com.raldelio.geobookar.R;
import com.raldelio.geobookar.model.ObjectInfo;
import com.raldelio.geobookar.utility.MyUtility;

import java.util.List;

/**
 * Lists the knowledge objects of one section.
 */
public class ObjectListFragment extends Fragment {

    private List<ObjectInfo> mObjects;
    private ListView mListView;

    /**
     * Stores the ID under the same SectionID key that onCreateView reads back.
     */
    public static Fragment newInstance(String sectionId)
    {
        Fragment fragment = new ObjectListFragment();

        Bundle args = new Bundle();
        args.putString("SectionID", sectionId);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_object_list, container, false);

        String sectionId = getArguments().getString("SectionID");
        // An empty ID leaves mObjects null, so no adapter is set and the list shows no rows.
        if(sectionId.equals(""))
            mObjects = null;
        else
            mObjects = MyUtility.getKnowledgeObjects(getActivity(), sectionId);

        mListView = (ListView) view.findViewById(R.id.listViewObject);

        if(mObjects != null)
        {
            mListView.setAdapter(new CommonAdapter<ObjectInfo>(getActivity(), mObjects, R.layout.item_list_object) {
                @Override
                public void convert(ViewHolder holder, ObjectInfo objectInfo) {
                    holder.setText(R.id.itemName, objectInfo.Name);
                    // The page number gets a P prefix, so page 12 shows as P12.
                    holder.setText(R.id.itemPageNumber, "P" + objectInfo.Page);
                    holder.setImageResource(R.id.itemResTypeIcon, MyUtility.getResourceTypeIconId(objectInfo.Type));
                    // Thumbnails are looked up under the project base path as basic/thumb/<object
                    // ID>.jpg.
                    String thumbImgPath = MyUtility.getProjectBathPath(getActivity()) + "basic/thumb/" + objectInfo.ID + ".jpg";
                    holder.setImageBitmap(R.id.itemThumbImg, thumbImgPath);
                }
            });
        }

        initEvents();

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });

        return view;
    }

    private void initEvents()
    {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes mObjects directly, because the adapter was built over
                // the same list.
                ObjectInfo object = mObjects.get(position);
                MyUtility.gotoDetailPage(getActivity(), object);
            }
        });
    }

}
