package com.obtevia.enigma;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import java.util.Collections;

import com.obtevia.enigma.testing.Wait;
import com.obtevia.stub.StandInUnit;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on the screens: choose a model, answer dialogs, connect to the unit. */
public final class Screens {

    /**
     * Buys a product's model data, as the store would report the purchase to the select screen.
     * This is the only place where anything is paid for.
     */
    public static void buy(String productId) {
        ActivityController<ListSelectActivity> select = Robolectric.buildActivity(ListSelectActivity.class).setup();
        try {
            Purchase purchase = new Purchase("{\"productId\":\"" + productId + "\",\"purchaseState\":0,"
                    + "\"purchaseToken\":\"token\",\"acknowledged\":true}", "");
            select.get().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    Collections.singletonList(purchase));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        select.pause().stop().destroy();
    }

    /** Buys the basic model's data and chooses the model, with the stand-in unit paired. */
    public static StandInUnit chooseModelAndPairUnit() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        buy("ebd302");
        app.setModel("H009");
        return StandInUnit.pair(app);
    }

    public static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String latestMessage() {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    /** Presses a button of the latest alert, such as OK or continue. */
    public static void press(int which) {
        latestAlert().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Puts a name in the save dialog's name field and confirms it. */
    public static void enterName(String name) {
        ((android.widget.EditText) shadowOf(latestAlert()).getView()).setText(name);
        confirm();
    }

    /** Picks the paired unit in the device list, when the screen shows it, taking a user's moment. */
    public static void pickUnit() {
        long end = System.currentTimeMillis() + 250;
        Wait.until(() -> System.currentTimeMillis() > end);
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth_list_view);
        shadowOf(devices).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean connected(AbstractActivity screen) {
        return screen.getBluetoothConnection() != null && screen.getBluetoothConnection().isOpened();
    }

    /** Waits for a new alert after the given one, other than a progress bar, and returns its message. */
    public static String nextMessage(AlertDialog before) {
        Wait.until(() -> latestAlert() != before && !(latestAlert() instanceof android.app.ProgressDialog));
        return latestMessage();
    }
}
