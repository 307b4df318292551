/*
 * Exposes a TableModel's cells to a grid as one flat, row-major list and converts between list
 * positions and row and column indices. It also builds column and row header adapters over the
 * same model and text size. Reads and writes go straight to the model, so sizes are whatever the
 * model reports on each call. A set of validators can be run by callers against a candidate value;
 * the adapter does not call validate itself.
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
import com.obtevia.android.model.Validator;
import com.obtevia.enigma.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TableAdapter extends BaseAdapter {
    private Context mContext;
    private TableModel mModel;
    private BaseAdapter columnHeaderAdapter;
    private BaseAdapter rowHeaderAdapter;
    private Integer textSize;

    private Set<Validator> validators = new HashSet<Validator>();

    // メインアダプタ
    public TableAdapter(Context c, TableModel tableModel, Integer textSize){
        this.mContext = c;
        this.mModel = tableModel;
        this.textSize = textSize;
        // The header adapters get the same model and size, so all three views share one text size;
        // the setters can swap in other adapters afterward.
        setColumnHeaderAdapter(new ColumnHeaderAdapter(mContext, tableModel, textSize));
        setRowHeaderAdapter(new RowHeaderAdapter(mContext, tableModel, textSize));
    }
    
    protected TableAdapter(Context context, TableModel tableModel) {
    	// Defaults the text size to 14, which getView and the header adapters apply in pixels.
    	this(context, tableModel, 14);
    }


    public BaseAdapter getColumnHeaderAdapter() {
        return columnHeaderAdapter;
    }

    public void setColumnHeaderAdapter(BaseAdapter columnHeaderAdapter) {
        this.columnHeaderAdapter = columnHeaderAdapter;
    }

    public BaseAdapter getRowHeaderAdapter() {
        return rowHeaderAdapter;
    }

    public void setRowHeaderAdapter(BaseAdapter rowHeaderAdapter) {
        this.rowHeaderAdapter = rowHeaderAdapter;
    }

    public int getCount() {
        // Each cell is one position, e.g. 4 rows by 3 columns gives 12.
        return mModel.getRowCount() * mModel.getColumnCount();
    }

    public Object getItem(int position) {
        return mModel.getValueAt(
           getRowIndexFromPosition(position),
           getColumnIndexFromPosition(position));
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        // A recycled view keeps its earlier styling; only its text is refreshed.
        if (convertView != null){
            tv = (TextView)convertView;
        }else{
            tv = new TextView(mContext);
            tv.setBackgroundColor(Color.WHITE);
            tv.setTextColor(Color.BLACK);
            tv.setPadding(1, 0, 1, 1);
            tv.setGravity(Gravity.TOP);
            tv.setBackgroundResource(R.drawable.cell);
            tv.setTextSize(textSize);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        tv.setText(getItem(position).toString());
        return tv;
    }
    

	public int getRowCount() {
		return mModel.getRowCount();
	}


	public int getColumnCount() {
		return mModel.getColumnCount();
	}

	public Object getColumnHeaderName() {
		return mModel.getColumnHeaderName();
	}
	
	
	public Object getRowHeaderName() {
		return mModel.getRowHeaderName();
	}
    
    public boolean hasRowHeader(){
    	return mModel.hasRowHeader();
    }
    
    public int getRowIndexFromPosition(int pos){
        // Row-major: with 3 columns, position 7 is row 2 (7 / 3) and column 1 (7 % 3), and
        // getPositionFromRowColumn(2, 1) gives 7 back. A model with zero columns makes both
        // divisions throw ArithmeticException.
        return pos / mModel.getColumnCount();
    }
    
    public int getColumnIndexFromPosition(int pos) {
        return pos % mModel.getColumnCount();
    }
    
    public int getPositionFromRowColumn(int row, int column) {
        return row * getColumnCount() + column;
    }
    
    public Object getItemAt(int rowIndex, int colIndex) {
        return mModel.getValueAt(rowIndex, colIndex);
    }

    public void setItemAt(Object value, int rowIndex, int colIndex) {
        // Compares by reference, so the model is written only when a different object is passed;
        // an equal but distinct object still triggers setValueAt.
        if (value != mModel.getValueAt(rowIndex, colIndex)) {
            mModel.setValueAt(value, rowIndex, colIndex);
        }
    }

    public TableModel getModel() {
        return mModel;
    }

    //
    // validation
    //
    public String validate(Object value) {
        // HashSet has no defined order, so when several validators reject, which message comes
        // back can vary; null means every validator passed or none are registered.
        for(Validator v: validators){
            String rtn = v.validate(value);
            if (rtn != null) return rtn;
        }
        return null;
    }

    public void addValidator(Validator v) {
        // Held in a HashSet, so adding a validator equal to one already present has no effect.
        validators.add(v);
    }

    public void removeValidator(Validator v) {
        validators.remove(v);
    }

    public int validatorCount(){
        return validators.size();
    }

    public Iterator<Validator> validatorIterator(){
        return validators.iterator();
    }
}
