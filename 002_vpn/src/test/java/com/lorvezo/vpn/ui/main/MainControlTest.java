package com.lorvezo.vpn.ui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.define.PromptData;
import com.lorvezo.vpn.entity.StringResult;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class MainControlTest {

    private final ResourceBundle res = Main.getResources();

    @Test
    void serverCodeOffersItsAction() {
        StringResult<PromptData> prompt = MainControl.getPromptData(APICode.AccountNotFound);
        assertEquals(res.getString("ALERT_ACCOUNT_NOT_FOUND"), prompt.value);
        assertEquals(res.getString("LOGIN_ACCOUNT"), prompt.result.ok);
        assertEquals(PromptData.GoToUserLogin, prompt.result.okFlag);
        assertEquals(PromptData.NothingMuch, prompt.result.cancelFlag);
    }

    @Test
    void proxyFailureOffersTheProxyHelp() {
        StringResult<PromptData> prompt = MainControl.getPromptData(APICode.URCode_SetProxyFailed);
        assertEquals(res.getString("PROMPT_SET_PROXY"), prompt.value);
        assertEquals(PromptData.HowSetProxy, prompt.result.okFlag);
    }

    @Test
    void unknownCodeIsShownWithOnlyAClosingButton() {
        StringResult<PromptData> prompt = MainControl.getPromptData(4711);
        assertTrue(prompt.value.contains("4711"));
        assertNull(prompt.result.ok);
        assertEquals(res.getString("CONFRIM"), prompt.result.cancel);
    }
}
