/*
 * Binds each DwellData row to an engine-speed label, an editable value field and a unit label, and
 * sends edits back through OnValueChanged with the row position. The value is held as an int in
 * tenths: it is displayed with one decimal, and typed text is multiplied by 10 and truncated. The
 * holder is kept in the row view's tag, while the EditText's tag holds the row index that its
 * Watcher looks up on each change. Typing is limited by a decimal filter built from
 * DwellSettingModel's Y range in tenths.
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
import com.obtevia.enigma.model.DwellSettingModel;

import java.math.BigDecimal;
import java.util.Locale;

public class DwellSettingAdapter extends PumpAdapter<DwellData> {
	private static final String LOG_TAG = "DwellSettingAdapter";

	public interface OnValueChanged {
		public void dwellChanged(Integer value, int pos);
	};
	
	public interface OnFocusChangedListener {
		public void dwellPercentEditorFucusChanged(boolean hasFocus);
	}

	private OnFocusChangedListener onFocusChangedListener;
	private OnValueChanged onValueChanged;

	/**
	 * The same array that is passed to the superclass.
	 */
	DwellData[] datas;
	
	public DwellSettingAdapter(Context context, int resId, DwellData[] datas) {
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
		// The watcher is added before this setText, so binding fires onValueChanged with the row's
		// current value; 125 is shown as "12.5".
		viewHolder.percentEditText.setText(String.format(Locale.US, "%.1f", (data.percent / 10.0F)));
		// The unit label is set on every bind from a string resource.
		viewHolder.unitTextView.setText(R.string.unit_million_second);

		convertView.setTag(viewHolder);

		// setLayoutSize is applied to the first row only.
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
		
		// The model limits are in tenths; 200 becomes 20.0, and the filter receives the max first,
		// then the min.
		float ymax = DwellSettingModel.getYMax() / 10.0F;
		float ymin = DwellSettingModel.getYMin() / 10.0F;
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
			// The row index is stored on the EditText so that a recycled view reports its current
			// row.
			editText.setTag(Integer.valueOf(pos));
			// Without this removal a recycled EditText would collect watchers and report each edit
			// once per earlier bind.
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
			// The tag is always set before the watcher is attached, so the cast yields a non-null
			// index.
			Integer position = (Integer)editText.getTag();
			Integer value = null;
			try {
				// "12.5" becomes 125, and the int cast drops further digits, so "12.57" is also
				// 125. Empty or non-numeric text throws and is passed on as null.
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
