/*
 * Supplies one header cell per table column to a list-style view. It reads the column count and
 * each label from the shared TableModel, so the header follows whatever columns the model reports
 * when the view asks.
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

public class ColumnHeaderAdapter extends BaseAdapter {
	private Context mContext;
	private TableModel mModel;
	private int textSize;
	
	public ColumnHeaderAdapter(Context c, TableModel tableModel, int textSize){
		this.mContext = c;
		this.mModel = tableModel;
		this.textSize = textSize;
	}
	
	@Override
	public int getCount() {
		return mModel.getColumnCount();
	}
	
	@Override
	public Object getItem(int position) {
		return mModel.getColumnName(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		// A recycled view keeps the styling it got when it was created, so only its text is
		// replaced; the styling below runs for newly built views only.
		if (convertView != null){
			tv = (TextView)convertView;
		}else{
			tv = new TextView(mContext);
			tv.setBackgroundColor(Color.GRAY);
			tv.setTextColor(Color.BLACK);
			tv.setPadding(1, 0, 1, 1);
			// The size is taken as raw pixels, so 14 gives 14 px on every screen density.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(R.drawable.header_cell);
		}
		
		tv.setText(getItem(position).toString());
		return tv;
	}
	
}
