/*
 * Builds five emoji pages for a pager once, in the constructor. Each page is an inflated grid
 * bound through a SimpleAdapter to one of FaceData.faces0 to faces4, plus a page label. Grid
 * clicks go to a FaceData.FaceItemClickListener that gets the shared EditText and that page's
 * list. getCount reports the built pages, and isViewFromObject matches by identity, so a page's
 * key object has to be its view.
 */
package app.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.pager.adapter.PagerAdapterBase;

import app.support.FaceData;

import com.calrolia.meet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FacePagerAdapter extends PagerAdapterBase {
    /**
     * All five pages' click listeners receive this same EditText when they are built.
     */
    public EditText editText;

    /** 表情页视图 */
    public ArrayList<View> pageViews;

    public FacePagerAdapter(Activity context,EditText editText) {

        this.editText = editText;
        pageViews = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 添加表情页

        for (int i = 0; i < 5; i++) {
            // Starts as null, but the switch covers every value of i from 0 to 4, so each page
            // gets a list.
            List<Map<String, Object>> facesSubData=null;
            View view = inflater.inflate(R.layout.layout_chat_etc_face_adapter, null);//表情布局

            switch (i){
                case 0:
                    facesSubData = FaceData.faces0;
                    break;
                case 1:
                    facesSubData = FaceData.faces1;
                    break;
                case 2:
                    facesSubData = FaceData.faces2;
                    break;
                case 3:
                    facesSubData = FaceData.faces3;
                    break;
                case 4:
                    facesSubData = FaceData.faces4;
                    break;
            }
            GridView gridView = (GridView)view.findViewById(R.id.gv_face);
            gridView.setOnItemClickListener(new FaceData.FaceItemClickListener(context, editText,facesSubData));//表情点击事件监听
            // In each cell, the "imageId" value of one map is bound to the smile_face view.
            gridView.setAdapter(new SimpleAdapter(context, facesSubData,//绘制表情列表
                    R.layout.layout_chat_adapter_face, new String[] { "imageId" },
                    new int[] { R.id.smile_face }));
            gridView.setSelector(R.drawable.chat_face_bottum_selector);//表情背景变化

            TextView pageLabel = (TextView)view.findViewById(R.id.tv_facePage);

            // The total in the label is a literal 5 that matches the loop bound, giving "1/5"
            // through "5/5".
            pageLabel.setText(""+(i+1)+"/5");

            pageViews.add(view);
        }

    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
