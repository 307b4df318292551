/*
 * Asks the user how to save: overwrite the current data or save it under a new name. Save-as
 * dismisses the choice dialog and opens a name prompt. A non-empty name goes to
 * Callback.onClickSaveAs, and an empty one brings up an alert instead. When canOverwrite is false,
 * show() skips the choice dialog and opens the name prompt directly, so setCanOverwrite has to be
 * called before show(). A null callback is ignored.
 */
package com.obtevia.android.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.obtevia.enigma.R;

public class SaveDialog extends Dialog {
    private Callback callback;
    /**
     * Defaults to true, which shows the overwrite/save-as choice first.
     */
    private boolean canOverwrite = true;

    public interface Callback {
        public void onClickOverwrite(SaveDialog dialog);
        public void onClickSaveAs(SaveDialog dialog, String title);
    }

    public static SaveDialog getDialog(Context context) {
        SaveDialog dialog = new SaveDialog(context);
        dialog.setContentView(R.layout.save_dialog);
        dialog.setTitle(R.string.title_save);
        return dialog;
    }

    private SaveDialog(Context context) {
        super(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setCanOverwrite(boolean can) {
        canOverwrite = can;
    }

    @Override
    public void show() {
        // With overwriting off, this dialog itself is never shown; only the name prompt appears.
        if(canOverwrite) {
            super.show();
        } else {
            showTextInputDialog();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        if(!canOverwrite) {
            // INVISIBLE hides the button but keeps its layout space.
            findViewById(R.id.action_overwrite).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.action_save_as).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the choice dialog before the name prompt opens.
                dismiss();
                showTextInputDialog();
            }
        });
        // Captured because `this` inside the anonymous listener refers to the listener, while the
        // callback expects the dialog.
        final SaveDialog thisDialog = this;
        findViewById(R.id.action_overwrite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(callback != null) {
                    callback.onClickOverwrite(thisDialog);
                }
            }
        });
    }

    public void showTextInputDialog() {
        final EditText editView = new EditText(getContext());
        editView.setInputType(InputType.TYPE_CLASS_TEXT);
        final SaveDialog thisDialog = this;
        new AlertDialog.Builder(getContext())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_data_name)
                .setView(editView)
                .setPositiveButton(getContext().getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only an empty string is rejected, so a name made only of spaces passes.
                        // In both cases the prompt closes, because its button dismisses it.
                        if (editView.getText().toString().length() > 0) {
                            if(callback != null) {
                                callback.onClickSaveAs(thisDialog, editView.getText().toString());
                            }
                        } else {
                            alert(getContext().getString(R.string.message_alert_no_data_name));
                        }
                    }
                })
                .setNegativeButton(getContext().getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismisses this SaveDialog; the prompt itself closes through the
                        // builder's own button handling.
                        dismiss();
                    }
                })
                .show();
    }

    /**
     * メッセージ表示ダイアログ.
     */
    protected void alert(String message){
        // A single OK button with an empty listener, since pressing it already closes the alert.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setTitle(R.string.title_alert);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getContext().getString(R.string.action_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                    }
                });
        alertDialog.show();
    }
}
