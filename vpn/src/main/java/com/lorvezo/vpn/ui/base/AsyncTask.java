package com.lorvezo.vpn.ui.base;

import com.lorvezo.vpn.Settings;

/**
 * Android-like background task: onPreExecute runs on the caller's thread, doInBackground and then
 * onPostExecute on a pool thread, so subclasses move UI work to the FX thread themselves.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        onPreExecute();
        // execute returns at once. An exception thrown in doInBackground skips onPostExecute.
        Settings.Variable.threadPool.execute(() -> onPostExecute(doInBackground(params)));
    }
}
