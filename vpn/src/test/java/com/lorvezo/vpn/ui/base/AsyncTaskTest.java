/*
 * Checks the AsyncTask lifecycle. onPreExecute runs on the thread that calls execute,
 * doInBackground runs on another thread with the given parameters, and onPostExecute receives its
 * result. Steps are logged in order, and a latch marks the end so the test waits no more than 5
 * seconds.
 */
package com.lorvezo.vpn.ui.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AsyncTaskTest {

    @Test
    void stepsRunInOrderWithTheWorkOffTheCallerThread() throws Exception {
        // A thread-safe list, because steps are added from both the caller and the worker thread.
        List<String> steps = new CopyOnWriteArrayList<>();
        Thread caller = Thread.currentThread();
        // A one-slot array lets the anonymous class record the worker thread for the check at the
        // end.
        Thread[] worker = new Thread[1];
        CountDownLatch done = new CountDownLatch(1);

        new AsyncTask<String, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                steps.add("pre:" + (Thread.currentThread() == caller));
            }

            @Override
            protected Boolean doInBackground(String... params) {
                worker[0] = Thread.currentThread();
                steps.add("background:" + String.join(",", params));
                // Three parameters are passed, so this returns true, which onPostExecute must
                // receive.
                return params.length == 3;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                steps.add("post:" + result);
                done.countDown();
            }
        }.execute(new String[]{"item", "channel", "wechat"});

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("pre:true", "background:item,channel,wechat", "post:true"), steps);
        assertNotSame(caller, worker[0]);
    }
}
