/*
 * Tests how TPDSetup stores the app id, key and server type, and how it picks the RBA device id
 * for each server type. setUp first calls getInstance so that the singleton uses this test's
 * application.
 */
package tech.velreto.tpdirect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TPDSetupTest {
    private static final String SANDBOX_DEVICE_ID = "test_device_id_1XymV2hr1XWbIXQ0gcp29d9n1ibMXpFIW2qVBbrvi2C6TKbMd";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The singleton outlives a test: point it at this test's context.
        TPDSetup.getInstance(context);
    }

    @Test
    public void initInstanceStoresIdKeyAndServerType() {
        TPDSetup.initInstance(context, 10001, "app-key", TPDServerType.Production);
        TPDSetup setup = TPDSetup.getInstance(context);
        assertEquals(10001, setup.getAppID());
        assertEquals("app-key", setup.getAppKey());
        // The server type is read through a static getter, not through the instance.
        assertEquals(TPDServerType.Production, TPDSetup.getServerType());
    }

    @Test
    public void rbaDeviceIdIsTheTestIdInSandboxAndTheDeviceIdSdksInProduction() {
        TPDSetup.initInstanceWithRba(context, 10001, "app-key", "rba-id", "rba-key", TPDServerType.Sandbox);
        // In the sandbox the fixed test id is used as soon as init returns.
        assertEquals(SANDBOX_DEVICE_ID, TPDSetup.getInstance(context).getRbaDeviceId());

        TPDSetup.initInstanceWithRba(context, 10001, "app-key", "rba-id", "rba-key", TPDServerType.Production);
        // The device-id SDK answers later, on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        String deviceId = TPDSetup.getInstance(context).getRbaDeviceId();
        assertNotNull(deviceId);
        assertNotEquals(SANDBOX_DEVICE_ID, deviceId);
    }
}
