package com.lorvezo.vpn.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.rmi.resp.StripeSourceResp;

import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Orders through the trade calls; an order is paid only by the test.
class PaymentCallsTest extends StandIn {

    @BeforeAll
    static void logIn() {
        login("demo@example.com", "demo123");
    }

    static String decode(String text) {
        return new String(Base64.getDecoder().decode(text));
    }

    @Test
    void wechatOrderStaysUnpaidUntilPaid() {
        StripeSource source = new StripeSource();
        assertTrue(source.doSubmit("month-1", "stripe-wechat", (byte) 2, 1, false));
        StripeSourceResp resp = source.getResult();
        assertEquals(0, resp.result);
        assertEquals(url + "/pay/" + resp.orderId, decode(resp.data));
        assertNull(resp.url);

        CheckOrder check = new CheckOrder();
        GetBilling billing = new GetBilling();
        assertTrue(check.doSubmit(resp.orderId));
        assertEquals(APICode.RequestFailed, check.getResult());
        assertTrue(billing.doSubmit(false, null));
        assertEquals(APICode.AccountArrearage, billing.getResult().result);
        assertTrue(ApiServer.pay(resp.orderId));
        assertTrue(check.doSubmit(resp.orderId));
        assertEquals(0, check.getResult());
        assertTrue(billing.doSubmit(false, null));
        assertTrue(billing.getResult().duration > 29 * 86400L);
    }

    @Test
    void cardPaddleAndPaypalGiveAPayUrl() {
        StripeSource source = new StripeSource();
        assertTrue(source.doSubmit("month-1", "stripe-card", (byte) 2, 1, false));
        assertTrue(decode(source.getResult().url).startsWith(url + "/pay/"));

        PaddleTrade paddle = new PaddleTrade();
        assertTrue(paddle.doSubmit("vps-us", "paddle", (byte) 4, 3, false));
        assertEquals(0, paddle.getResult().result);
        assertTrue(decode(paddle.getResult().url).startsWith(url + "/pay/"));

        PaypalTrade paypal = new PaypalTrade();
        assertTrue(paypal.doSubmit("traffic-10g", "paypal", (byte) 1, 1, false));
        assertEquals(0, paypal.getResult().result);
    }

    @Test
    void channelsTheServerRefuses() {
        StripeSource source = new StripeSource();
        assertTrue(source.doSubmit("month-1", "stripe-alipay", (byte) 2, 1, false));
        assertEquals(APICode.ChannelDisable, source.getResult().result);
        PaddleTrade paddle = new PaddleTrade();
        assertTrue(paddle.doSubmit("month-1", "paypal", (byte) 2, 1, false));
        assertEquals(APICode.GatewayInvalid, paddle.getResult().result);
    }
}
