/*
 * Supplies one right-aligned label per table row for the row header beside the table body. It
 * takes the row count and each row name from the TableModel.
 */
package com.obtevia.android.widget.table;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtevia.android.model.TableModel;
import com.obtevia.enigma.R;

public class RowHeaderAdapter extends BaseAdapter {
	private Context mContext;
	private TableModel mModel;
	private int textSize;

	
	public RowHeaderAdapter(Context c, TableModel tm, int textSize){
		this.mContext = c;
		this.mModel = tm;
		this.textSize = textSize;
	}
	
	@Override
	public int getCount() {
		return mModel.getRowCount();
	}

	@Override
	public Object getItem(int position) {
		return mModel.getRowName(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		// Recycled views keep their creation-time styling, so only their text is reset.
		if (convertView != null){
			tv = (TextView)convertView;
		}else{
			tv = new TextView(mContext);
			tv.setBackgroundColor(Color.GRAY);
			tv.setTextColor(Color.BLACK);
			tv.setPadding(1, 0, 1, 1);
			// The size is applied in pixels, matching the column header and the cells.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tv.setGravity(Gravity.RIGHT);
			tv.setBackgroundResource(R.drawable.header_cell);
		}
		
		// The trailing space sets each right-aligned name one space in from the cell's right edge,
		// e.g. "Row 3" shows as "Row 3 ".
		tv.setText(getItem(position).toString() + " ");
		return tv;
	}
	
}
