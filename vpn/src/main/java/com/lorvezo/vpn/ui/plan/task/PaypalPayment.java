/*
 * Submits a payment through PaypalTrade as an AsyncTask. onPreExecute shows a MaskStage over the
 * parent window. doInBackground sends the first two string arguments along with kind, total and
 * append. onPostExecute closes the mask and reads the result that the remote object stored. A
 * failed call or a nonzero result code shows PAY_ERROR, a missing url shows PAY_NOT_SUPPORT, and
 * otherwise the Base64-encoded url is decoded and opened.
 */
package com.lorvezo.vpn.ui.plan.task;

import com.lorvezo.vpn.rmi.PaypalTrade;
import com.lorvezo.vpn.rmi.resp.PaypalTradeResp;
import com.lorvezo.vpn.ui.MessageBox;
import com.lorvezo.vpn.ui.base.AsyncTask;
import com.lorvezo.vpn.ui.base.MaskStage;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.StringUtil;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.stage.Window;

import org.bouncycastle.util.encoders.Base64;

public class PaypalPayment extends AsyncTask<String, String, Boolean> {
    private Window parent;
    private MaskStage stage;
    private ResourceBundle res;
    private int total = 1;
    private byte kind;
    private boolean append = false;
    private PaypalTrade remote = new PaypalTrade();

    public PaypalPayment(Window parent, ResourceBundle res, byte kind, int total) {
        // Without an append argument, append defaults to false.
        this(parent, res, kind, total, false);
    }

    public PaypalPayment(Window parent, ResourceBundle res, byte kind, int total, boolean append) {
        this.res = res;
        this.kind = kind;
        this.parent = parent;
        this.total = total;
        this.append = append;
        stage = new MaskStage(parent);
    }

    @Override
    protected void onPreExecute() {
        Platform.runLater(() -> stage.show());
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // At least two strings are needed, otherwise indexing throws
        // ArrayIndexOutOfBoundsException.
        return remote.doSubmit(strings[0], strings[1], kind, total, append);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Closing the stage and showing dialogs both have to happen on the FX application thread.
        Platform.runLater(() -> {
            stage.close();
            PaypalTradeResp resp = remote.getResult();
            // A result code of 0 means success. The success flag is checked first, so a failed
            // submit never reads the response fields.
            if (!success || resp == null || resp.result != 0) {
                MessageBox dialog = new MessageBox(parent);
                dialog.setCancelVisible(false);
                dialog.showAndWait(res.getString("PAY_ERROR"));
                return;
            }

            if (StringUtil.isEmpty(resp.url)) {
                MessageBox dialog = new MessageBox(parent);
                dialog.setCancelVisible(false);
                dialog.showAndWait(res.getString("PAY_NOT_SUPPORT"));
                return;
            }
            // The decoded bytes become a String using the platform default charset.
            String url = new String(Base64.decode(resp.url));
            AppUtil.openUrl(url);
        });
    }
}
