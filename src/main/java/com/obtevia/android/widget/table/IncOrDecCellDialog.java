/*
 * Dialog for changing the selected table cell's number. The user types or builds a number, then
 * replaces the cell with it, or adds it to or subtracts it from the cell, through
 * TableView.setValue with a converter that does BigDecimal arithmetic. Step buttons add fixed
 * amounts to the typed number only. An optional ValueFilter converts between stored ints and shown
 * text and relabels buttons and titles. Instances come from getDilog, which sets the layout and
 * the target TableView before the dialog is shown.
 */
package com.obtevia.android.widget.table;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obtevia.android.widget.TableView;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;

import java.math.BigDecimal;

public class IncOrDecCellDialog extends Dialog {

	TableView tableView;
	Activity activity;

	private IncOrDecCellDialog(Activity context) {
		super(context);
		this.activity = context;
	}

	/**
	 * The content view is set here, before onCreate runs, so the findViewById calls there find the
	 * layout's views; tableView must be non-null for the apply and clipboard buttons.
	 */
	public static IncOrDecCellDialog getDilog(Activity activity,
			TableView tableView) {
		IncOrDecCellDialog dialog = new IncOrDecCellDialog(activity);
		dialog.setTitle(R.string.title_inc_or_dec);
		dialog.setContentView(R.layout.inc_or_dec_cell);
		dialog.tableView = tableView;
		return dialog;
	}

	/**
	 * Converts between stored integer values and shown text; an empty string from a title getter
	 * keeps the layout's default label, and no getter may return null because equals is called on
	 * each.
	 */
	public interface ValueFilter {

		String toDisplayValue(int v);

		int fromDisplayValue(String s);
		
		int getMaxValue();

		String getIncOrDecTitle();

		String getIncTitle();

		String getDecTitle();

		String getInputTitle();

	}

	/**
	 * Read once in onCreate for the labels, and on every call to setValue, getValue and addValue;
	 * assign it before the dialog is first created so the labels use it.
	 */
	public ValueFilter valueFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// 入力
		EditText input = (EditText) findViewById(R.id.input_inc_or_dec);
		InputFilter[] filters = getInputFilters();
		input.setFilters(filters);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		findViewById(R.id.action_input_value).setOnClickListener(
				new View.OnClickListener() {

					// Dismisses whether or not setValue accepted the value, unlike the inc and dec
					// buttons, which keep the dialog open when it fails.
					public void onClick(View v) {
						applyValue();
						dismiss();
					}
				});

		// 増減処理
		findViewById(R.id.action_inc).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						if (applyIncValue(true)) {
							dismiss();
						}
					}
				});

		findViewById(R.id.action_dec).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						if (applyIncValue(false)) {
							dismiss();
						}
					}
				});

		findViewById(R.id.action_clear_inc_or_dec).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						EditText input = (EditText) findViewById(R.id.input_inc_or_dec);
						input.setText("");
					}
				});

		findViewById(R.id.action_one).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						// Each step button adds its amount to the typed number, not to the cell;
						// the cell changes only through the apply buttons.
						addValue(1);
					}
				});

		findViewById(R.id.action_ten).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						addValue(10);
					}
				});

		findViewById(R.id.action_fifty).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						addValue(50);
					}
				});

		findViewById(R.id.action_hundred).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						addValue(100);
					}
				});

		findViewById(R.id.action_five_hundred).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						addValue(500);
					}
				});

		findViewById(R.id.action_thousand).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						addValue(1000);
					}
				});

		if (valueFilter != null) {
			((Button) findViewById(R.id.action_one))
					.setText(valueFilter.toDisplayValue(1));
			((Button) findViewById(R.id.action_ten))
					.setText(valueFilter.toDisplayValue(10));
			((Button) findViewById(R.id.action_fifty))
					.setText(valueFilter.toDisplayValue(50));
			((Button) findViewById(R.id.action_hundred))
					.setText(valueFilter.toDisplayValue(100));
			
			Button fiveHandredButton = (Button) findViewById(R.id.action_five_hundred);
			// INVISIBLE keeps the button's space in the layout; e.g. a max value of 600 shows the
			// 500 button but hides the 1000 button.
			if (valueFilter.getMaxValue() > 500) {
				fiveHandredButton.setText(valueFilter.toDisplayValue(500));				
			} else {
				// 非表示
				fiveHandredButton.setVisibility(View.INVISIBLE);
			}
			Button oneThousandButton = (Button) findViewById(R.id.action_thousand);
			if (valueFilter.getMaxValue() > 1000) {
				oneThousandButton.setText(valueFilter.toDisplayValue(1000));				
			} else {
				// 非表示
				oneThousandButton.setVisibility(View.INVISIBLE);
			}
			
			if (!valueFilter.getIncOrDecTitle().equals("")) {
				this.setTitle(valueFilter.getIncOrDecTitle());
			}

			if (!valueFilter.getIncTitle().equals("")) {
				((Button) findViewById(R.id.action_inc)).setText(valueFilter
						.getIncTitle());
			}

			if (!valueFilter.getDecTitle().equals("")) {
				((Button) findViewById(R.id.action_dec)).setText(valueFilter
						.getDecTitle());
			}

			if (!valueFilter.getInputTitle().equals("")) {
				((Button) findViewById(R.id.action_input_value))
						.setText(valueFilter.getInputTitle());
			}
		}

		findViewById(R.id.action_clipboard).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Logger.v("IncOrDecCellDialog", "open contextMenu");
						// Hands over to the table's own context menu and closes this dialog, so
						// the two are not open together.
						tableView.openContextMenu();
						dismiss();
					}
				});

		setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// Focus goes to a step button when shown, so the input field does not start
				// focused.
				View btn = findViewById(R.id.action_one);
				btn.requestFocus();
			}
		});

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				// Hides the soft keyboard using the input field's window token, so it does not
				// stay open after the dialog closes.
				InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.input_inc_or_dec).getWindowToken(), 0);
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void setValue(Integer v) {
		EditText input = (EditText) findViewById(R.id.input_inc_or_dec);
		if (v != null) {
			// Shown as getValue reads it back, so a step in tenths comes back as typed.
			String s = valueFilter != null ? valueFilter.toDisplayValue(v) : v.toString();
			input.setText(s);
			input.setSelection(s.toString().length());
		}
	}

	public Integer getValue() {
		// Empty or unparsable text gives 0, because the parse exception is swallowed and value
		// keeps its initial 0.
		EditText ediText = (EditText) findViewById(R.id.input_inc_or_dec);
		String editTextValue = ediText.getText().toString();
		Integer value = (Integer) 0;
		try {
			if (valueFilter != null) {
				value = (Integer) valueFilter.fromDisplayValue(editTextValue);
			} else {
				value = Integer.valueOf(editTextValue);
			}
		} catch (Exception e) {
		}
		return value;
	}

	private void addValue(int v) {
		EditText edit = (EditText) findViewById(R.id.input_inc_or_dec);
		String strValue = edit.getText().toString();
		// Without a filter, the text is parsed as a float and truncated, e.g. "2.7" plus 10 gives
		// 12, and unparsable text counts as 0; with a filter, fromDisplayValue reads the text
		// instead.
		int current = 0;
		if (valueFilter != null) {
			current = valueFilter.fromDisplayValue(strValue);
		} else {
			try {
				current = Float.valueOf(strValue).intValue();
			} catch (Exception e) {
			}
		}		
		int tmpValue = current + v;
		if (valueFilter != null) {
			edit.setText(valueFilter.toDisplayValue(tmpValue));
		} else {
			edit.setText(String.valueOf(tmpValue));
		}
		// Puts the cursor after the new text so further typing appends.
		edit.setSelection(edit.getText().toString().length());
	}

	private boolean applyIncValue(final boolean inc) {
		EditText input = (EditText) findViewById(R.id.input_inc_or_dec);
		// A blank or non-numeric field is sent as "0".
		String tVStr = (input.getText().toString().length() == 0) ? "0" : input.getText().toString();
		try {
			Float.valueOf(tVStr);
		} catch (Exception e) {
			tVStr = "0";
		}
		// Returns setValue's result, which decides whether the inc or dec button closes the
		// dialog.
		return tableView.setValue(tVStr,
				new CellValueConverter() {

					@Override
					public Object convert(Object currentValue,
							Object inputValue) {
						// currentValue is the cell's existing value; e.g. a cell of 12.5 with
						// input 3 gives 15.5 for inc and 9.5 for dec, and any parse failure yields
						// Integer 0.
						try {
							BigDecimal current = new BigDecimal(
									currentValue.toString());
							BigDecimal newValue = new BigDecimal(
									inputValue.toString());
							if (inc)
								current = current.add(newValue);
							else
								current = current.subtract(newValue);
							return current;
						} catch (Exception e) {
							return new Integer(0);
						}
					}
				});
	}

	private boolean applyValue() {
		EditText input = (EditText) findViewById(R.id.input_inc_or_dec);
		String tVStr = (input.getText().toString().length() == 0) ? "0" : input.getText().toString();
		try {
			Float.valueOf(tVStr);
		} catch (Exception e) {
			tVStr = "0";
		}
		float fVal = Float.valueOf((float) 0.0);
		try {
			 fVal = Float.valueOf(tVStr);
		} catch (Exception e) {
		}
		return tableView.setValue(tVStr,
				new CellValueConverter() {

					@Override
					public Object convert(Object currentValue,
							Object inputValue) {
						// Ignores the current cell value and stores the typed number as a
						// BigDecimal, or Integer 0 if it cannot be parsed.
						try {
							BigDecimal newValue = new BigDecimal(
									inputValue.toString());
								return newValue;
						} catch (Exception e) {
							return new Integer(0);
						}
					}
				});
	}

	private InputFilter[] getInputFilters() {
		InputFilter[] filter=new InputFilter[1];
        
        // At most 4 integer digits and 1 decimal place: "1234.5" passes, while "12345" and "1.25"
        // are refused.
        filter[0]=new DecimalInputFilter(4,1);
        
        return filter;
	}
}
