/*
 * Checks that connecting through LumiTesterLink reports the identity values set on FakeTester. The
 * test sets those values, binds BluetoothLink's service, connects with a proxy callback that
 * records the onSetupComplete code, and opens the device by its listed name. It then compares the
 * link's getters with the values it set. The main looper is idled after binding and after opening
 * so that queued main-thread work has run before anything is checked.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/** The app finds the stand-in tester, connects through BluetoothLeCommunicationService and completes the handshake. */
@RunWith(RobolectricTestRunner.class)
public class LumiTesterLinkConnectTest {
    @Test
    public void connectReadsTesterInfo() {
        Application app = RuntimeEnvironment.getApplication();
        FakeTester tester = FakeTester.install(app);
        tester.setModelCode(0x0203);
        tester.setSoftwareVersion(0x0103);
        tester.setHardwareVersion(0x0102);
        BluetoothLink.getInstance().bindService(app);
        // Runs the main-thread work queued by the bind, so the binding is in place before connect
        // is called.
        shadowOf(Looper.getMainLooper()).idle();

        // A one-slot array lets the callback write a result that the test can read; -1 means the
        // callback never ran, so the check below tells a missing call apart from a result of 0.
        int[] setup = {-1};
        LumiTesterLink link = LumiTesterLink.getInstance();
        // The proxy implements DeviceCallback and keeps only the first argument of
        // onSetupComplete; every other callback is ignored.
        link.connect(app, (LumiTesterLink.DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LumiTesterLink.DeviceCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onSetupComplete")) {
                        setup[0] = (Integer) args[0];
                    }
                    return null;
                }));
        link.setLiveMode(true);
        assertTrue(link.getDeviceNames().contains(tester.getName()));
        assertTrue(link.openDevice(tester.getName(), app));
        // Lets the queued handshake callbacks run, which fill setup[0] and the device details read
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, setup[0]);
        assertEquals(tester.getName(), link.getConnectionInfo());
        assertEquals(0x0203, link.getModelCode());
        assertEquals(0x0103, link.getSoftwareVersion());
        assertEquals(0x0102, link.getHardwareVersion());
        assertEquals(tester.getSerialNumber(), link.getSerialNumber());
    }
}
