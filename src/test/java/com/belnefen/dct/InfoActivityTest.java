/*
 * Drives the store page that InfoActivity shows for extra type 1, against a test billing service
 * whose owned state each test sets with setOwnedForTest. Each test starts the playback service,
 * taps the buy button, then idles the main looper. The idle delivers the billing replies queued
 * there before the toast and unlock state are checked. The After method clears ownership so a
 * purchase in one test does not carry into the next.
 */
package com.belnefen.dct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.belnefen.AppTest;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.BillingManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class InfoActivityTest extends AppTest {

    /** The store page, as the service opens it when a trial ends. */
    private InfoActivity storePage() {
        // The intent names InfoActivity explicitly. setup() runs create, start and resume, so the
        // buy button exists and takes clicks.
        return Robolectric.buildActivity(InfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)
                .putExtra("type", 1)).setup().get();
    }

    @After
    public void ownNothing() {
        InAppBillingService.setOwnedForTest("dct_control_pack", false);
    }

    @Test
    public void theStoreRefusesAPurchaseAndNothingIsUnlocked() throws Exception {
        startService();
        InfoActivity store = storePage();
        store.findViewById(R.id.dct_bill_btn).performClick();
        // Without this idle the store's reply is still queued and no toast has been shown yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase refused by the store"));
        assertFalse(BillingManager.isDctAvailable(store));
        // No billing helper may be left held once the refusal has been handled.
        assertNull(BillingManager.getHelper());
        // A refused purchase leaves the page open for another try.
        assertFalse(store.isFinishing());
    }

    @Test
    public void anOwnedItemIsAlreadyBought() throws Exception {
        startService();
        InAppBillingService.setOwnedForTest("dct_control_pack", true);
        InfoActivity store = storePage();
        store.findViewById(R.id.dct_bill_btn).performClick(); // the store tells what is owned
        shadowOf(Looper.getMainLooper()).idle();
        // Before the first tap nothing is known locally, so this toast can only come from the
        // store's reply that the item is owned.
        assertEquals(store.getString(R.string.inapp_already_bought), ShadowToast.getTextOfLatestToast());
        assertTrue(BillingManager.isDctAvailable(store));
        ShadowToast.reset();
        store.findViewById(R.id.dct_bill_btn).performClick(); // known now, the store isn't asked
        assertEquals(store.getString(R.string.inapp_already_bought), ShadowToast.getTextOfLatestToast());
        assertNull(BillingManager.getHelper());
    }

    @Test
    public void aPurchaseTheStoreFindsOwnedUnlocksTheEffectForGood() throws Exception {
        PlaybackService service = startService();
        // Moves the saved date back 6 × 24 × 3600 × 1000 = 518,400,000 ms, that is six days, so
        // the service sees the trial as over.
        BillingManager.saveDate(service, System.currentTimeMillis() - 6 * 24 * 3600 * 1000L);
        service.setDctModeAndLevel(1, 8); // unbought after the trial: the countdown runs
        service.setDctEnabled(false);
        InfoActivity store = storePage();
        store.findViewById(R.id.dct_bill_btn).performClick();
        // Ownership changes after the click but before the looper idles. The store's reply,
        // handled on idle, therefore already reports the item as owned.
        InAppBillingService.setOwnedForTest("dct_control_pack", true); // bought meanwhile elsewhere
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(store.getString(R.string.inapp_purchase_ok), ShadowToast.getTextOfLatestToast());
        // A successful purchase closes the store page and switches the effect back on in the
        // running service.
        assertTrue(store.isFinishing());
        assertTrue(service.isDctEnabled());
        // Advancing six minutes of looper time lets any countdown the service scheduled run out.
        // The effect still being enabled afterwards shows that the unlock holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue(service.isDctEnabled());
    }
}
