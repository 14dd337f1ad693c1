/*
 * Robolectric tests drive the shared AIDLWrapperSDK through binding, rebinding, disconnecting and
 * releasing against a fake bound service. Each callback is recorded as "isSuccess mess", and the
 * main looper is idled to deliver connection events.
 */
package com.sunmi.aidlwrappersdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AIDLWrapperSDKTest {
    private static final String ACTION = "com.example.REMOTE";
    private static final ComponentName SERVICE = new ComponentName("com.example.remote", "Remote");

    /**
     * Singleton shared by every test, so tearDown must release it to keep one test's binding from
     * leaking into the next.
     */
    private final AIDLWrapperSDK sdk = AIDLWrapperSDK.getInstance();
    private final Binder binder = new Binder();
    /**
     * Thread-safe list, so the reconnect test can read entries while polling.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final CallBack callBack = (isSuccess, mess) -> heard.add(isSuccess + " " + mess);
    private ShadowApplication host;

    @Before
    public void setUp() {
        // Creating the provider stores the application Context that the SDK binds with.
        Robolectric.setupContentProvider(AIDLWrapperProvider.class);
        host = shadowOf(RuntimeEnvironment.getApplication());
        // Unbinding must not fake a disconnect, so any "false" entry after release comes from the
        // SDK itself.
        host.setUnbindServiceCallsOnServiceDisconnected(false);
        // Maps an intent with this action and package to SERVICE and the fake binder, matching
        // what the SDK is given below.
        host.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(SERVICE.getPackageName()), SERVICE, binder);
        sdk.setAction(ACTION);
        sdk.setPackageName(SERVICE.getPackageName());
    }

    @After
    public void tearDown() {
        sdk.release();
    }

    private void idle() {
        // onServiceConnected is posted to the main looper and runs only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bind() {
        assertTrue(sdk.bindService(callBack));
        idle();
        assertEquals(asList("true null"), heard);
        assertSame(binder, sdk.getIBinder());
    }

    @Test
    public void bindsAndHandsOnTheBinder() {
        bind();
    }

    @Test
    public void bindingAgainWhileConnectedReportsAtOnce() {
        bind();
        // Already connected: the new callback fires at once, without idling, and no second
        // connection is made.
        assertTrue(sdk.bindService((isSuccess, mess) -> heard.add("again " + isSuccess + " " + mess)));
        assertEquals(asList("true null", "again true null"), heard);
        assertEquals(1, host.getBoundServiceConnections().size());
    }

    @Test
    public void refusedBindReturnsFalseAndSaysNothing() {
        // Both refusals, an unbindable action and a null action and package, return false, and
        // neither calls back, even on release.
        host.declareActionUnbindable(ACTION);
        assertFalse(sdk.bindService(callBack));
        sdk.setAction(null);
        sdk.setPackageName(null);
        assertFalse(sdk.bindService(callBack));
        idle();
        sdk.release();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void bindsAgainByItselfAfterADisconnect() throws InterruptedException {
        bind();
        // Disconnect is reported synchronously before any rebind.
        host.getBoundServiceConnections().get(0).onServiceDisconnected(SERVICE);
        assertEquals(asList("true null", "false onServiceDisconnected"), heard);
        assertNull(sdk.getIBinder());
        // Polls up to 50 × 100 ms = 5 s, idling each pass so a rebind can connect.
        for (int i = 0; i < 50 && sdk.getIBinder() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("true null", heard.get(2));
        assertSame(binder, sdk.getIBinder());
        // Release soon after a disconnect must stop any pending rebind: the bound count stays put
        // over the next 1.2 s.
        host.getBoundServiceConnections().get(0).onServiceDisconnected(SERVICE);
        Thread.sleep(200);
        sdk.release();
        int bound = host.getBoundServiceConnections().size();
        Thread.sleep(1200);
        assertEquals(bound, host.getBoundServiceConnections().size());
    }

    @Test
    public void releaseUnbindsAndDropsTheCallback() {
        bind();
        sdk.release();
        assertEquals(asList("true null", "false release"), heard);
        assertNull(sdk.getIBinder());
        assertEquals(1, host.getUnboundServiceConnections().size());
        // A null callback is accepted and the dropped one hears nothing more.
        sdk.bindService(null);
        sdk.release();
        assertTrue(host.getBoundServiceConnections().isEmpty());
        idle();
        assertEquals(2, heard.size());
    }
}
