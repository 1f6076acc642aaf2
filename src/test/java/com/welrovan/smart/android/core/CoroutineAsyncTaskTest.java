/*
 * Checks that CoroutineAsyncTask runs onPreExecute and onPostExecute on the main thread and
 * doInBackground on another thread. It also checks that the task reports running while blocked and
 * skips onPostExecute once cancelled. Task records the thread each step ran on and blocks its
 * background step on a latch, so a test can observe or cancel it mid-run before releasing it.
 * runMainUntil idles the main looper in a loop so that results posted back to the main thread are
 * delivered.
 */
package com.welrovan.smart.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoroutineAsyncTaskTest {

    /** Records on which thread each step ran. */
    static class Task extends CoroutineAsyncTask<String, Integer, String> {
        final List<String> steps = new ArrayList<>();
        Thread pre, background, post;
        /**
         * Holds doInBackground until the test counts down. The 5-second bound on the wait keeps a
         * test from hanging if it never does.
         */
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        protected void onPreExecute() {
            pre = Thread.currentThread();
            steps.add("pre");
        }

        @Override
        protected String doInBackground(String... params) {
            background = Thread.currentThread();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Only the first argument is used, so execute needs at least one; for example, "done"
            // yields "done!".
            return params[0] + "!";
        }

        @Override
        protected void onPostExecute(String result) {
            post = Thread.currentThread();
            steps.add("post " + result);
        }
    }

    private static void runMainUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 10 ms each give about two seconds. On timeout the loop returns
        // quietly, and the assertions that follow report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void runsItsStepsOnTheirThreads() throws Exception {
        Task task = new Task();
        task.execute("done");
        runMainUntil(() -> task.background != null);
        assertTrue(task.isTaskRunning());
        task.release.countDown();
        runMainUntil(() -> task.post != null);

        assertEquals(List.of("pre", "post done!"), task.steps);
        assertSame(Looper.getMainLooper().getThread(), task.pre);
        assertSame(Looper.getMainLooper().getThread(), task.post);
        assertNotSame(Looper.getMainLooper().getThread(), task.background);
        assertFalse(task.isTaskRunning());
    }

    @Test
    public void aCancelledTaskDoesNotPostItsResult() throws Exception {
        Task task = new Task();
        task.execute("late");
        runMainUntil(() -> task.background != null);
        task.cancel();
        task.release.countDown();
        // The condition is never true, so the loop runs all 200 rounds, giving a late
        // onPostExecute the full window to appear before the test asserts it did not.
        runMainUntil(() -> false);

        assertTrue(task.isCancelled());
        assertFalse(task.isTaskRunning());
        assertEquals(List.of("pre"), task.steps);
    }
}
