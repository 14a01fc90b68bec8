/*
 * Base for the Robolectric tests. start builds ChessMaster from the package's launch intent and
 * drains the main looper. Everything written to System.out during a test is recorded and still
 * printed, and tests search that text for the native calls. The app's background threads post
 * their results to the main looper, which Robolectric runs only when idled, so waitFor alternates
 * short sleeps with idling. A test must call start before using app; stopApp tears the activity
 * down and restores System.out.
 */
package com.evvolia.chess.wgmf;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

/** Starts ChessMaster as Android starts the launcher activity, and reads what reaches the native game. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChessMasterRunner {
    protected ActivityController<ChessMaster> controller;
    protected ChessMaster app;
    private final ByteArrayOutputStream nativeCalls = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void captureNativeCalls() {
        stdout = System.out;
        // Each byte goes both to the buffer and to the saved output, so test logs still show the
        // calls.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                nativeCalls.write(b);
                stdout.write(b);
            }
        }, true));
    }

    @After
    public void stopApp() throws InterruptedException {
        // Skipped when the test never started the app or has already destroyed it.
        if (controller != null && !app.isDestroyed())
            controller.pause().stop().destroy();
        Thread.sleep(250); // the work thread sees mbThreadEnd and ends
        // Restored last, so output during teardown is still captured.
        System.setOut(stdout);
    }

    protected void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.evvolia.chess.wgmf");
        // setup runs the activity through create, start and resume, as a launch would.
        controller = Robolectric.buildActivity(ChessMaster.class, launch).setup();
        app = controller.get();
        idle();
    }

    protected static void idle() {
        // Runs everything queued on the main looper, including results posted by background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String nativeCalls() {
        synchronized (nativeCalls) {
            return nativeCalls.toString();
        }
    }

    protected void clearNativeCalls() {
        // Later searches then see only what is printed after this point.
        nativeCalls.reset();
    }

    /** Runs the main thread until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 20 ms sleep plus idle, about ten seconds. A condition already
        // true ends the loop before any sleep.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checked once more, so a condition that became true in the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected void waitForNative(String call) throws InterruptedException {
        try {
            waitFor(() -> nativeCalls().contains(call));
        } catch (AssertionError e) {
            // Swaps the bare timeout for the captured output, showing what did arrive.
            fail("no " + call + " in:\n" + nativeCalls());
        }
    }

    protected ShadowActivity.IntentForResult nextScreen() {
        idle();
        // Idles first, so an activity started by posted work has been started by now.
        return shadowOf(app).getNextStartedActivityForResult();
    }

    /** Signs in through the sign-in screen with the given account; the cloud record is then merged. */
    protected void signIn(String account) throws InterruptedException {
        ChessMaster.doGooPlayLogIn();
        // Answers the sign-in screen as if the user had picked this account.
        shadowOf(app).receiveResult(nextScreen().intent, Activity.RESULT_OK,
            new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // The open parenthesis matches whatever win and lose values follow.
        waitForNative("doneGooPlayWinLose(");
    }
}
