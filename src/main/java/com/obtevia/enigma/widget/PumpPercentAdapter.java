/*
 * Binds each PumpPercentData row to an engine-speed label and an editable whole-number percent
 * field, and passes edits to OnValueChanged together with the row index. Unlike the dwell
 * adapters, the value is shown and parsed as a plain integer with no scaling. The row holder is
 * stored in the view tag, and the EditText's tag carries the row index that the Watcher reads when
 * the text changes. Input is limited by an integer filter given PumpPercentModel's Y maximum.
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

import com.obtevia.android.text.IntRangeInputFilter;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.PumpPercentData;
import com.obtevia.enigma.model.PumpPercentModel;

public class PumpPercentAdapter extends PumpAdapter<PumpPercentData> {
	private static final String LOG_TAG = "PumpPercentAdapter";

	public interface OnValueChanged {
		public void pumpPercentChanged(Integer value, int pos);
	};
	
	public interface OnFocusChangedListener {
		public void pumpPercentEditorFucusChanged(boolean hasFocus);
	}

	private OnFocusChangedListener onFocusChangedListener;
	private OnValueChanged onValueChanged;

	/**
	 * The same array that is given to the superclass.
	 */
	PumpPercentData[] datas;
	
	public PumpPercentAdapter(Context context, int resId, PumpPercentData[] datas) {
		super(context, resId, datas);
		this.datas = datas;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Recycled views reuse their holder, and setPercentEditText swaps its watcher on every
		// bind.
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
			viewHolder = new ViewHolder();
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		PumpPercentData data = getItem(position);
		viewHolder.engineSpeedTextView = (TextView) convertView.findViewById(R.id.pumpEngineSpeedTextView);
		viewHolder.setPercentEditText((EditText) convertView.findViewById(R.id.pumpPercentEditText), position);
		viewHolder.percentEditText.setFilters(getInputFilters());
		viewHolder.unitTextView = (TextView) convertView.findViewById(R.id.pumpPercentUnitTextView);
		setListeners(viewHolder);

		viewHolder.engineSpeedTextView.setText(String.valueOf(data.engineSpeed));
		// The watcher is in place before this setText, so binding reports the row's stored value
		// to onValueChanged.
		viewHolder.percentEditText.setText(String.valueOf(data.percent));

		convertView.setTag(viewHolder);

		// Only the first row goes to setLayoutSize.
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
		
		// Only an upper limit, the model's Y maximum, is passed to the integer filter.
		inputFilters[0] = new IntRangeInputFilter(PumpPercentModel.getYMax());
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
		 * PumpPercent エディタをセットする。
		 * @param editText EditText オブジェクト
		 * @param pos その View の位置
		 */
		public void setPercentEditText(EditText editText, int pos) {
			percentEditText = editText;
			// Storing the row index on the EditText lets a recycled view report the row it now
			// shows.
			editText.setTag(Integer.valueOf(pos));
			// The old watcher must be removed, or a recycled EditText would report each edit once
			// per earlier bind.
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
			// The tag is set before the watcher exists, so the index is not null.
			Integer position = (Integer)editText.getTag();
			Integer value = null;
			try {
				// Whole-number parse: empty text, a lone sign or a decimal point throws, and the
				// change is reported as null.
				value = Integer.valueOf(editText.getText().toString());
			} catch (NumberFormatException e) {
				value = null;
			}
			if (onValueChanged != null) {
				onValueChanged.pumpPercentChanged(value, position.intValue());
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
