/*
 * Creates a payment source through StripeSource as an AsyncTask, with a mask shown over the parent
 * window while it runs. doInBackground records the third argument as the payment method, then
 * submits the first two arguments with kind, total and append. onPostExecute shows PAY_ERROR on
 * failure. For "wechat" with QR data present, it passes the decoded data, the order id and kind to
 * QRPayNotifier. Otherwise it opens the decoded url, or shows PAY_NOT_SUPPORT when no url was
 * returned.
 */
package com.lorvezo.vpn.ui.plan.task;

import com.lorvezo.vpn.rmi.StripeSource;
import com.lorvezo.vpn.rmi.resp.StripeSourceResp;
import com.lorvezo.vpn.ui.MessageBox;
import com.lorvezo.vpn.ui.base.AsyncTask;
import com.lorvezo.vpn.ui.base.MaskStage;
import com.lorvezo.vpn.ui.event.QRPayNotifier;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.StringUtil;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.stage.Window;

import org.bouncycastle.util.encoders.Base64;

public class StripePayment extends AsyncTask<String, String, Boolean> {
    private Window parent;
    private MaskStage stage;
    private ResourceBundle res;
    private int total = 1;
    private byte kind;
    private String payCode;
    private boolean append;
    private StripeSource remote = new StripeSource();

    public StripePayment(Window parent, ResourceBundle res, byte kind, int total) {
        // Without an append argument, append defaults to false.
        this(parent, res, kind, total, false);
    }

    public StripePayment(Window parent, ResourceBundle res, byte kind, int total, boolean append) {
        this.res = res;
        this.kind = kind;
        this.total = total;
        this.append = append;
        this.parent = parent;
        stage = new MaskStage(parent);
    }

    @Override
    protected void onPreExecute() {
        Platform.runLater(() -> stage.show());
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Unlike the other payment tasks, this one needs at least three strings. payCode is stored
        // here so that onPostExecute can read it after the background call.
        payCode = strings[2];
        return remote.doSubmit(strings[0], strings[1], kind, total, append);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Platform.runLater(() -> {
            stage.close();
            StripeSourceResp resp = remote.getResult();
            if (!success || resp == null || resp.result != 0) {
                MessageBox dialog = new MessageBox(parent);
                dialog.setCancelVisible(false);
                dialog.showAndWait(res.getString("PAY_ERROR"));
                return;
            }

            // The match ignores case, so "WeChat" counts too. If data is null, control falls
            // through to the url branch instead of the QR path.
            if ("wechat".equalsIgnoreCase(payCode) && resp.data != null) {
                QRPayNotifier.getInstance().notify(payCode, resp.orderId, kind, new String(Base64.decode(resp.data)));
                return;
            }

            if (StringUtil.isEmpty(resp.url)) {
                MessageBox dialog = new MessageBox(parent);
                dialog.setCancelVisible(false);
                dialog.showAndWait(res.getString("PAY_NOT_SUPPORT"));
                return;
            }
            // The decoded bytes become a String using the platform default charset.
            AppUtil.openUrl(new String(Base64.decode(resp.url)));
        });
    }
}
