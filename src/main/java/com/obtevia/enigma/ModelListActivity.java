/*
 * Offers a two-level picker: the list first shows makers from the application, and tapping one
 * replaces it with that maker's model names. Tapping a model stores its code on the application
 * and finishes with RESULT_SELECT_MODEL. A null models array marks the maker level, and Back while
 * models are shown returns to the makers. A header view takes position 0, so every row position is
 * reduced by one.
 */
package com.obtevia.enigma;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ModelListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String TAG_LOG = "ModelListActivity";
	
	/**
	 * 液晶セレクトのレスポンスコード
	 */
	public static int RESULT_SELECT_MODEL = 1;

	/**
	 * Holds the index of the last long-pressed row, with the header excluded.
	 */
	private Integer selectedIndex = null;
	private ListView listView;
	/**
	 * Model codes of the chosen maker, or null while makers are listed.
	 */
	private String[] models;
	ArrayAdapter<String> adapter;
	private String maker;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_list);
		listView = (ListView) findViewById(R.id.listview);

        String[] parents = ((BaseApplication)getApplication()).getMakers();

		adapter = new ArrayAdapter<>(this,
				R.layout.parent_row, R.id.row_textview1, parents);

		listView.addHeaderView( makeHeaderView() );
		listView.setAdapter(adapter);
		listView.setOnItemClickListener( this );
		listView.setOnItemLongClickListener( this );
		registerForContextMenu(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header. Example: a tap at position 3 becomes index 2.
		if ( position <= 0 ) {
			return;
		}
		position -= 1;
		Logger.d("onItemClick", "position: " + position );
		BaseApplication application = (BaseApplication) getApplication();
		if (models == null) {

			// The index matches getMakers because the maker adapter was built from the same array.
			maker = application.getMakers()[position];
			
			models = application.getModels(maker);
			
			// Names are built for display only; models keeps the codes, so a row index maps
			// straight back to its code.
			String[] modelNames = new String[models.length];
			for( int i = 0; i < models.length; ++i) {
				modelNames[i] = application.modelToModelName(models[i]);
			}
			
			adapter = new ArrayAdapter<>(this,
					R.layout.row, R.id.row_textview1, modelNames);

			listView.setAdapter(adapter);
		} else {
			application.setModel( models[position] );
			
			Intent intent = new Intent();
			setResult( RESULT_SELECT_MODEL, intent);
			finish();
		}
		
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When models are shown, the maker list is rebuilt and the key is not passed to the
        // superclass, so the activity stays open.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (models != null)) {
			
        	String[] parents = ((BaseApplication)getApplication()).getMakers();
        	
			adapter = new ArrayAdapter<>(this,
					R.layout.parent_row, R.id.row_textview1, parents);

			listView.setAdapter(adapter);
			models = null;

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press on the header is ignored; returning false leaves the long click unconsumed.
		if ( position == 0 ) {
			return false;
		}
		position -= 1;
		Logger.d("onItemLongClick", "position: " + position );
		selectedIndex = position;
		return false;
	}

	private View makeHeaderView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate( R.layout.list_header, null );
		((TextView) headerView.findViewById( R.id.listview_header_text ) ).setText( getString( R.string.action_select_model ) );
		return headerView;
	}
	
}
