/*
 * Shows an array of pump quantity entries as list rows, each with a throttle percentage and an
 * editable quantity limited by PumpQuantityModel's Y maximum. getView inflates or reuses a row,
 * keeps its views in a ViewHolder, attaches a new text watcher tied to the row position, and then
 * fills in the texts. Each text change is parsed by the watcher and reported with its row index to
 * the registered OnValueChanged callback, if one is set.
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
import com.obtevia.enigma.entity.PumpQuantityData;
import com.obtevia.enigma.model.PumpQuantityModel;

public class PumpQuantityAdapter extends PumpAdapter<PumpQuantityData> {
	private static final String LOG_TAG = "PumpQuantityAdapter";
	private OnValueChanged onValueChanged;
	private OnFocusChangedListener onFocusChangedListener;

	public PumpQuantityAdapter(Context context, int resource,
			PumpQuantityData[] objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(layoutId, parent, false);
			holder = new ViewHolder();
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		PumpQuantityData item = getItem(position);

		holder.throttlePositionTextView = (TextView)convertView.findViewById(R.id.pumpThrottlePositionTextView);
		// The watcher is attached before the quantity text is set below, so binding a row also
		// fires afterTextChanged and reports the stored quantity back through OnValueChanged.
		holder.setQuentityEditText((EditText)convertView.findViewById(R.id.pumpQuantityEditText), position);
		// setFilters replaces the filter array, so rebinding a recycled row does not stack
		// filters.
		holder.quantityEditText.setFilters(getInputFilters());

		holder.unitTextView = (TextView)convertView.findViewById(R.id.pumpQuantityUnitTextView);

		setListeners(holder);

		holder.quantityEditText.setText(String.valueOf(item.quantity));
		holder.throttlePositionTextView.setText(String.valueOf(item.throttlePosition) + "%");

		convertView.setTag(holder);

		// Only the row at position 0 is passed to the inherited setLayoutSize.
		if(position == 0)setLayoutSize(convertView);

		return convertView;
	}

	public void setOnValueChanged(OnValueChanged onValueChanged) {
		this.onValueChanged = onValueChanged;
	}

	public void setOnFocusChangedListener(OnFocusChangedListener onFocusChangedListener) {
		this.onFocusChangedListener = onFocusChangedListener;
	}

	private InputFilter[] getInputFilters() {
		return new InputFilter[]{
			new IntRangeInputFilter(PumpQuantityModel.getYMax())
		};
	}

	public class ViewHolder {
		TextView throttlePositionTextView;
		TextView unitTextView;
		EditText quantityEditText;
		Watcher watcher;

		public void setQuentityEditText(EditText editText, int position) {
			quantityEditText = editText;
			quantityEditText.setTag(position);
			// A reused holder still has its old watcher. Removing it first stops one EditText from
			// reporting through several watchers after recycling.
			if (watcher != null) quantityEditText.removeTextChangedListener(watcher);
			watcher = new Watcher(quantityEditText);
			quantityEditText.addTextChangedListener(watcher);
		}
	}

	/**
	 * The quantity is null whenever the field text is not a valid integer.
	 */
	public interface OnValueChanged {
		/**
		 * @param position the pump quantity's index
		 */
		public void pumpQuentityChanged(Integer quantity, int position);
	}

	public interface OnFocusChangedListener {
		public void pumpQuentityEditorFucusChanged(boolean isFirstPumpEditorFocused);
	}

	private void setListeners(final ViewHolder viewHolder) {
	}

	class Watcher implements TextWatcher {
		public EditText editText;

		public Watcher(EditText editText){
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The position comes from the tag when the text changes, not when the watcher is
			// created, so a recycled row reports its current index.
			int position = (Integer)editText.getTag();
			Integer value = null;
			// Empty or non-numeric text throws and leaves value null. For example, clearing the
			// field reports a null quantity for that position.
			try {
				value = Integer.valueOf(editText.getText().toString());
			} catch(NumberFormatException e) {
			}
			if (onValueChanged != null) {
				onValueChanged.pumpQuentityChanged(value, position);
			}
		}

	}

}
