/*
 * Covers the settings side of the meter: choosing a model in ListSelectActivity, buying model data
 * through the billing callback, and opening the licences screen. The first test compares the
 * meter's menu before and after the basic model is bought and chosen, following the intents the
 * screens start. The second builds the select screen with no store and feeds it a purchase
 * directly through onPurchasesUpdated, the same way Screens.buy does.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.obtevia.enigma.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Settings: choosing a model, buying model data, and the licences. */
@RunWith(RobolectricTestRunner.class)
public class ModelSelectionTest {

    private static ListView list(ListSelectActivity screen) {
        return screen.findViewById(R.id.purchaseListview);
    }

    @Test
    public void aChosenModelOpensTheMeterWithItsScreensEnabled() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        Wait.until(() -> true);
        Menu menu = meter.menu;
        // Without a chosen model, the sheet and pump items are disabled.
        assertFalse(menu.findItem(R.id.action_sheet).isEnabled());
        assertFalse(menu.findItem(R.id.action_pump).isEnabled());

        Screens.buy("ebd302");
        shadowOf(meter).clickMenuItem(R.id.action_select_model);
        Intent select = shadowOf(meter).getNextStartedActivity();
        // The list screen is built from the intent the meter started, so it gets whatever extras
        // the meter passed.
        ListSelectActivity screen = Robolectric.buildActivity(ListSelectActivity.class, select).setup().get();
        // Position 1 is the free trial, and the bought model follows at 2.
        assertEquals("FREE TRIAL", list(screen).getItemAtPosition(1));
        assertEquals("Enigma for HONDA GYRO JBH-TD02/TA03", list(screen).getItemAtPosition(2));

        shadowOf(list(screen)).performItemClick(2);
        assertEquals("H009", app.getModel());
        // Choosing a model starts a new meter and finishes the list screen.
        assertEquals(MeterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        Wait.until(() -> true);
        menu = meter.menu;
        assertTrue(menu.findItem(R.id.action_sheet).isEnabled());
        assertTrue(menu.findItem(R.id.action_chart).isEnabled());
        assertTrue(menu.findItem(R.id.action_pump).isEnabled());
        assertTrue(menu.findItem(R.id.action_limiter_setting).isEnabled());
        assertTrue(menu.findItem(R.id.action_tps_setting).isEnabled());
        // On the meter, the meter's own item stays disabled.
        assertFalse(menu.findItem(R.id.action_meter).isEnabled());
    }

    @Test
    public void withNoStoreTheScreenShowsItCannotSellAndABoughtModelIsListed() throws Exception {
        ListSelectActivity screen = Robolectric.buildActivity(ListSelectActivity.class).setup().get();
        Wait.until(() -> true);
        Button buy = screen.findViewById(R.id.purchaseButton);
        // Without a store, the buy button shows the in-purchase setting error instead of offering
        // a sale.
        assertEquals(screen.getString(R.string.error_inpurchase_setting), buy.getText().toString());
        assertEquals(2, list(screen).getCount());

        // A purchase JSON for ebd302 with purchase state 0 and acknowledged true. The second
        // argument is the signature, left empty.
        Purchase bought = new Purchase("{\"orderId\":\"T.1\",\"packageName\":\"com.obtevia.enigma\","
                + "\"productId\":\"ebd302\",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}", "");
        screen.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(bought));
        // The list gains its row after the callback, so the count is waited for rather than read
        // at once.
        Wait.until(() -> list(screen).getCount() == 3);
        assertEquals("Enigma for HONDA GYRO JBH-TD02/TA03", list(screen).getItemAtPosition(2));
    }

    @Test
    public void theLicenceItemOpensTheLicenceScreen() {
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        shadowOf(meter).clickMenuItem(R.id.action_licence);
        assertEquals(OssLicensesMenuActivity.class.getName(),
                shadowOf(meter).getNextStartedActivity().getComponent().getClassName());
    }
}
