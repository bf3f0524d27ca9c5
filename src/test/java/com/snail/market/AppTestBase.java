package com.snail.market;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.snail.market.util.AccountInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stub.AccountServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in account server at the address the app is set to, with its seed state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected AccountServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AccountInfo.getInstance().setToken(null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        server = AccountServer.start(Uri.parse(app.getString(R.string.account_server_url)).getPort());
    }

    /** Runs the main looper until the condition holds: the presenters answer from other threads. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
