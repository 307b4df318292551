/*
 * Binds each DwellData row to an engine-speed label and an editable percent field, and reports
 * edits back through OnValueChanged with the row position. Percent is held as an int in tenths: it
 * is shown with one decimal, and a typed value is multiplied by 10 and truncated. Each row's
 * holder lives in the view tag, and the EditText's tag carries the row index that its Watcher
 * reads on every change. The input filter limits typing to DwellAdjustModel's Y range, converted
 * from tenths.
 */
package com.obtevia.enigma.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtevia.android.text.DecimalRangeInputFilter;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.model.DwellAdjustModel;

import java.math.BigDecimal;
import java.util.Locale;

public class DwellAdjustAdapter extends PumpAdapter<DwellData> {
	private static final String LOG_TAG = "DwellAdjustAdapter";

	public interface OnValueChanged {
		public void dwellChanged(Integer value, int pos);
	};
	
	public interface OnFocusChangedListener {
		public void dwellPercentEditorFucusChanged(boolean hasFocus);
	}

	private OnFocusChangedListener onFocusChangedListener;
	private OnValueChanged onValueChanged;

	/**
	 * The same array that is handed to the superclass.
	 */
	DwellData[] datas;
	
	public DwellAdjustAdapter(Context context, int resId, DwellData[] datas) {
		super(context, resId, datas);
		this.datas = datas;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Recycled rows reuse their holder, and each bind swaps the EditText's watcher for a new
		// one.
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
			viewHolder = new ViewHolder();
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		DwellData data = getItem(position);
		viewHolder.engineSpeedTextView = (TextView) convertView.findViewById(R.id.dwellEngineSpeedTextView);
		viewHolder.setPercentEditText((EditText) convertView.findViewById(R.id.dwellPercentEditText), position);
		viewHolder.percentEditText.setFilters(getInputFilters());
		viewHolder.unitTextView = (TextView) convertView.findViewById(R.id.dwellPercentUnitTextView);
		setListeners(viewHolder);

		viewHolder.engineSpeedTextView.setText(String.valueOf(data.engineSpeed));
		// The watcher is attached before this setText, so binding itself calls onValueChanged with
		// the row's current value; a stored 125 is shown as "12.5".
		viewHolder.percentEditText.setText(String.format(Locale.US, "%.1f", (data.percent / 10.0F)));

		convertView.setTag(viewHolder);

		// Only the first row is passed to setLayoutSize.
		if (position == 0) {
			setLayoutSize(convertView);
		}
        return convertView;
	};

	public void setOnValueChanged(OnValueChanged onValueChanged) {
		this.onValueChanged = onValueChanged;
	}

	public void setOnFocusChangedListener(OnFocusChangedListener onFocusChangedListener) {
		this.onFocusChangedListener = onFocusChangedListener;
	}

	private InputFilter[] getInputFilters() {
		InputFilter[] inputFilters = new InputFilter[1];
		
		// The model limits are in tenths, so a limit of 200 becomes 20.0 for the decimal filter,
		// which is given the max first and then the min.
		float ymax = DwellAdjustModel.getYMax() / 10.0F;
		float ymin = DwellAdjustModel.getYMin() / 10.0F;
		inputFilters[0] = new DecimalRangeInputFilter(BigDecimal.valueOf(ymax), BigDecimal.valueOf(ymin));
		return inputFilters;
	}
	
	private void setListeners(ViewHolder viewHolder) {
	}

	/**
	 * 各要素の View を保持するクラス
	 */
	class ViewHolder {
		
		TextView engineSpeedTextView;
		EditText percentEditText;
		TextView unitTextView;
		Watcher watcher;

		/**
		 * Percent エディタをセットする。
		 * @param editText EditText オブジェクト
		 * @param pos その View の位置
		 */
		public void setPercentEditText(EditText editText, int pos) {
			percentEditText = editText;
			// The row index goes on the EditText so that a recycled view's watcher reports the row
			// it now shows.
			editText.setTag(Integer.valueOf(pos));
			// Without this removal a recycled EditText would keep every earlier watcher and report
			// each edit several times.
			if (watcher != null) editText.removeTextChangedListener(watcher);
			watcher = new Watcher(editText);
			percentEditText.addTextChangedListener(watcher);
		}
	}

	class Watcher implements TextWatcher {
		
		public Watcher(EditText editText) {
			this.editText = editText;
		}
		
		public EditText editText;
		
		@Override
		public void afterTextChanged(Editable s) {
			// The tag is set before the watcher is added, so position is not null here.
			Integer position = (Integer)editText.getTag();
			Integer value = null;
			try {
				// Text "12.5" gives 125, and the cast drops further digits, so "12.57" also gives
				// 125. Empty or non-numeric text throws and is reported as null.
				value = (int)(Float.valueOf(editText.getText().toString()) * 10);
			} catch (NumberFormatException e) {
				value = null;
			}
			if (onValueChanged != null) {
				onValueChanged.dwellChanged(value, position.intValue());
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Nothing!!
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Nothing!!
		}
	}
}
