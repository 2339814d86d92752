/*
 * Robolectric tests for RemoveAdsActivity, which requests an order from the pay service and runs
 * it through PayTask; on success it grants VIP and reports the payment. setUp opens the page once
 * per test. Each test sets the PayTask result status or a server answer, clicks 立即开通 and waits for
 * the resulting toast, then checks UserSession and the payments recorded by the stub server.
 * tearDown puts PayTask back to the cancel status after each test.
 */
package com.obreren.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.obreren.gold.stub.StubServer;
import com.obreren.gold.utils.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {
    private StubServer server;
    private RemoveAdsActivity page;
    private View root;

    @Before
    public void setUp() {
        server = Stubs.reset();
        page = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        root = page.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        // setResultStatus is a static call, so the status carries over to later tests. Resetting
        // it here keeps unpaidPurchaseLeavesNoVip, which sets none, on the 6001 cancel result.
        PayTask.setResultStatus("6001", "用户中途取消");
    }

    private void waitForToast(String text) {
        // Compares through String.valueOf, so a missing toast reads as "null" instead of throwing.
        Stubs.waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void unpaidPurchaseLeavesNoVip() {
        ((View) Stubs.findText(root, "永久去除广告").getParent().getParent()).performClick();
        Stubs.findText(root, "立即开通").performClick();
        // This toast is shown by the click itself, before the order request is answered.
        assertEquals("正在获取订单信息...", ShadowToast.getTextOfLatestToast());

        waitForToast("支付取消");
        // The order request carries the op, the selected plan's price 30.00 and its URL-encoded
        // name.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("op=pay_recharge")
                && r.contains("price=30.00") && r.contains("pname=%E6%B0%B8%E4%B9%85")));
        assertFalse(UserSession.getInstance().isVipValid());
        // A cancelled payment is never reported to the server.
        assertTrue(server.payments.isEmpty());
        assertFalse(page.isFinishing());
    }

    @Test
    public void failedPaymentAndFailedOrderShowTheirMessages() {
        // A failing PayTask status shows its memo as the toast and grants nothing.
        PayTask.setResultStatus("4000", "系统繁忙，请稍后再试");
        Stubs.findText(root, "立即开通").performClick();
        waitForToast("系统繁忙，请稍后再试");
        assertFalse(UserSession.getInstance().isVipValid());

        // success 0 shows the server's msg after a fixed prefix; below, success 1 with data that
        // cannot be parsed shows a parse-failure prefix.
        server.answer("api.pay-service.example/", "{\"success\":0,\"msg\":\"商品已下架\"}");
        Stubs.findText(root, "立即开通").performClick();
        waitForToast("获取订单失败: 商品已下架");

        server.answer("api.pay-service.example/", "{\"success\":1,\"msg\":\"\",\"data\":\"oops\"}");
        Stubs.findText(root, "立即开通").performClick();
        Stubs.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("订单解析失败: "));
    }

    @Test
    public void paidYearGrantsVipAndReportsThePayment() {
        // With no plan clicked, the yearly plan at 18.00 is the one bought.
        PayTask.setResultStatus("9000", "");
        Stubs.findText(root, "立即开通").performClick();
        waitForToast("支付成功");
        // A successful payment closes the page and makes VIP valid at once.
        assertTrue(page.isFinishing());
        assertTrue(UserSession.getInstance().isVipValid());

        Stubs.waitFor(() -> !server.payments.isEmpty());
        assertEquals("去广告一年", server.payments.get(0).get("pname"));
        assertEquals("18.00", server.payments.get(0).get("price"));
        // The reported order number starts with out_trade_no=.
        assertTrue(server.payments.get(0).get("orderNo").startsWith("out_trade_no="));
    }

    @Test
    public void linksOpenWebPages() {
        // Each link opens a page whose url extra is the matching site page.
        Stubs.findText(root, "隐私政策").performClick();
        assertEquals("https://www.app-site.example/privacy.html",
                shadowOf(page).getNextStartedActivity().getStringExtra("url"));
        Stubs.findText(root, "用户协议").performClick();
        assertEquals("https://www.app-site.example/agreement.html",
                shadowOf(page).getNextStartedActivity().getStringExtra("url"));
    }
}
