/*
 * Describes the buttons of a prompt dialog: a label and an action flag for the confirm button, a
 * label and flag for the cancel button, and an optional image. The int constants are the flags a
 * button can carry, from NothingMuch at 0 up to GoToUserLogin at 15 with no gaps. Each constructor
 * fills only the fields it takes; every field it skips keeps its default of null or NothingMuch.
 */
package com.lorvezo.vpn.define;

import javafx.scene.image.Image;

public class PromptData {

    public static final int NothingMuch = 0;
    public static final int LoadNetNode = 1;
    public static final int HowSetProxy = 2;
    public static final int SetPassword = 3;
    public static final int GoToSupport = 4;
    public static final int DownloadV2y = 5;
    public static final int DownloadT2s = 6;
    public static final int DownloadTap = 7;
    public static final int DownloadSsp = 8;
    public static final int DownloadPxy = 9;
    public static final int ResetRouter = 10;
    public static final int CheckUpdate = 11;
    public static final int GoToRecharge = 12;
    public static final int ActiveAccount = 13;
    public static final int GoToBindPhone = 14;
    public static final int GoToUserLogin = 15;

    public String ok;
    /**
     * Defaults to NothingMuch, which is 0, so constructors that take no okFlag leave it at that
     * value.
     */
    public int okFlag = NothingMuch;
    public String cancel;
    /**
     * Same default as okFlag; only the constructors taking cancelFlag change it.
     */
    public int cancelFlag = NothingMuch;
    public Image image;

    /**
     * Confirm-only prompt: cancel and image stay null and cancelFlag stays NothingMuch.
     */
    public PromptData(String ok, int okFlag) {
        this.ok = ok;
        this.okFlag = okFlag;
    }

    public PromptData(String ok, int okFlag, Image image) {
        this.ok = ok;
        this.okFlag = okFlag;
        this.image = image;
    }

    public PromptData(String ok, int okFlag, String cancel) {
        this.ok = ok;
        this.okFlag = okFlag;
        this.cancel = cancel;
    }

    /**
     * Cancel-only prompt: ok stays null and okFlag stays NothingMuch, so no confirm label or flag
     * is set.
     */
    public PromptData(String cancel) {
        this.cancel = cancel;
    }

    public PromptData(String ok, int okFlag, String cancel, int cancelFlag) {
        this.ok = ok;
        this.okFlag = okFlag;
        this.cancel = cancel;
        this.cancelFlag = cancelFlag;
    }

    public PromptData(String ok, int okFlag, String cancel, int cancelFlag, Image image) {
        this.ok = ok;
        this.okFlag = okFlag;
        this.cancel = cancel;
        this.cancelFlag = cancelFlag;
        this.image = image;
    }
}
