/*
 * Robolectric tests of CDGooglePurchaseGlue on a CDAndroidBoot activity. Before each test the glue
 * is created, initialised and started. Tests choose the purchase state for a sku with
 * BillingService.answerPurchases. Each outcome is read from recorded deliverPurchaseResponse
 * calls, whose arguments are success, the revision number given to startTransaction, the product
 * id and a receipt string.
 */
package com.dorralio.herder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorralio.host.ShadowCDAndroidNativeCalls;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CDGooglePurchaseGlueTest {
    private CDAndroidBoot boot;
    private CDGooglePurchaseGlue glue;

    @Before
    public void start() {
        ShadowCDAndroidNativeCalls.reset();
        boot = Robolectric.buildActivity(CDAndroidBoot.class).setup().get();
        glue = new CDGooglePurchaseGlue();
        // The order is onCreate, then initGlue, then onStart. The last test shows that reports
        // stop reaching the engine after onStop or onDestroy.
        glue.onCreate(boot, null);
        glue.initGlue();
        glue.onStart(boot);
    }

    @Test
    public void initGlueConnectsToBilling() {
        assertFalse(glue.canMakePurchase());
        // The billing connection completes only when the main looper runs its posted work, so
        // canMakePurchase is false until the idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(glue.canMakePurchase());
        assertFalse(glue.isInSandbox());
    }

    @Test
    public void purchasesAreUnpaidUnlessTheTestCharges() throws Exception {
        // startTransaction returns the revision number it was given. A sku with no answer set is
        // delivered as a failure with an empty receipt, and so is an empty sku.
        assertEquals("7", glue.startTransaction("herd.gold", "7"));
        assertEquals("[deliverPurchaseResponse[false, 7, herd.gold, ]]", CDAndroidBootTest.delivered());
        glue.startTransaction("", "8");
        assertEquals("[deliverPurchaseResponse[false, 8, , ]]", CDAndroidBootTest.delivered());

        BillingService.answerPurchases("herd.refunded", Consts.PurchaseState.REFUNDED);
        glue.startTransaction("herd.refunded", "9");
        // A refunded answer delivers nothing at all.
        assertEquals("[]", CDAndroidBootTest.delivered());

        BillingService.answerPurchases("herd.charged", Consts.PurchaseState.PURCHASED);
        glue.startTransaction("herd.charged", "10");
        // A charged purchase is delivered only after the looper idles. Its fourth argument is a
        // JSON receipt holding the sku and a non-empty purchaseToken.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowCDAndroidNativeCalls.Call response = ShadowCDAndroidNativeCalls.calls("deliverPurchaseResponse").get(0);
        assertEquals("[true, 10, herd.charged]", response.args.subList(0, 3).toString());
        JSONObject receipt = new JSONObject((String) response.args.get(3));
        assertEquals("herd.charged", receipt.getString("sku"));
        assertFalse(receipt.getString("purchaseToken").isEmpty());
    }

    @Test
    public void requestEntitlementsClearsThenRestoresEachProductBought() {
        glue.requestEntitlements();
        // With nothing bought, requesting entitlements delivers only type 12 true.
        assertEquals("[deliverBoolean[12, true]]", CDAndroidBootTest.delivered());
        BillingService.answerPurchases("herd.owned", Consts.PurchaseState.PURCHASED);
        glue.startTransaction("herd.owned", "11");
        glue.startTransaction("herd.unpaid", "12");
        CDAndroidBootTest.delivered();
        glue.requestEntitlements();
        String restored = CDAndroidBootTest.delivered();
        // A regular expression is used because the receipt varies. Only the paid product (revision
        // 11) is restored after the type 12 flag; the unpaid one is not.
        assertTrue(restored, restored.matches("\\[deliverBoolean\\[12, true\\], deliverPurchaseResponse\\[true, 11, herd.owned, \\{.*\\}\\]\\]"));
    }

    @Test
    public void reportsReachTheGlueOnlyWhileStartedAndNotAfterDestroy() {
        // After onStop a transaction delivers nothing. onStart brings deliveries back, and after
        // onDestroy they stop again.
        glue.onStop();
        glue.startTransaction("herd.stopped", "13");
        assertEquals("[]", CDAndroidBootTest.delivered());
        glue.onStart(boot);
        glue.startTransaction("herd.started", "14");
        assertEquals("[deliverPurchaseResponse[false, 14, herd.started, ]]", CDAndroidBootTest.delivered());
        glue.onDestroy();
        glue.startTransaction("herd.destroyed", "15");
        assertEquals("[]", CDAndroidBootTest.delivered());
    }
}
