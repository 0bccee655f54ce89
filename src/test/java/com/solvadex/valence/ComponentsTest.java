/*
 * Checks that the manifest declares the three Android components, with the tile service reachable
 * through the QS_TILE action and guarded by the bind permission. It also checks that each
 * component and each of the three listener implementors can be created. A callback that reaches
 * native code must fail with UnsatisfiedLinkError, since no managed runtime binds it here.
 * Finally, mono.android.Runtime.register must reject a method table that doesn't match the class
 * it is registered for.
 */
package com.solvadex.valence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import mono.com.solvadex.valence.ai.LiteRtLmProgressListenerImplementor;
import mono.com.solvadex.valence.ai.LiteRtLmResponseListenerImplementor;
import mono.com.solvadex.valence.ai.LiteRtLmToolStreamListenerImplementor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import teldevel.NativeRippleCommitGate_Drawn;

// Jobs 10-14: Android starts each component from the manifest; each registers its method table
// and forwards its callbacks to the native methods that the managed runtime binds.
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    @Test
    public void componentsStartFromTheManifestAndRegisterTheirTables() throws Exception {
        // Robolectric fills this package manager from the app's manifest, so these lookups test
        // the manifest itself.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = "com.solvadex.valence";
        assertNotNull(packages.getServiceInfo(new ComponentName(pkg, DocJobForegroundService.class.getName()), 0));
        assertNotNull(packages.getActivityInfo(new ComponentName(pkg, RestartTrampoline.class.getName()), 0));
        List<ResolveInfo> tiles = packages.queryIntentServices(
            new Intent("android.service.quicksettings.action.QS_TILE").setPackage(pkg), 0);
        // tiles.get(0) needs the query to find at least one service. An empty list throws
        // IndexOutOfBoundsException and fails the test.
        assertEquals(ValenceQsTileService.class.getName(), tiles.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_QUICK_SETTINGS_TILE", tiles.get(0).serviceInfo.permission);

        Robolectric.buildService(DocJobForegroundService.class).create();
        Robolectric.buildService(ValenceQsTileService.class).create();
        Robolectric.buildActivity(RestartTrampoline.class).get();
        new NativeRippleCommitGate_Drawn();
        new LiteRtLmProgressListenerImplementor();
        new LiteRtLmResponseListenerImplementor();
        new LiteRtLmToolStreamListenerImplementor();
        // The callbacks go to the native methods, which only the managed runtime binds.
        assertThrows(UnsatisfiedLinkError.class,
            () -> Robolectric.buildService(DocJobForegroundService.class).create().startCommand(0, 1));
    }

    @Test
    public void registerRefusesATableThatNamesNoDeclaredNativeMethod() {
        // The tile service's own table registers without error. "T, A" is the same in all three
        // calls, so only the class and the table vary.
        mono.android.Runtime.register("T, A", ValenceQsTileService.class, ValenceQsTileService.__md_methods);
        // A one-entry table naming n_onClick with signature (I)V, which the test expects
        // ValenceQsTileService not to declare.
        assertThrows(IllegalArgumentException.class, () -> mono.android.Runtime.register("T, A",
            ValenceQsTileService.class, "n_onClick:(I)V:GetOnClickHandler\n"));
        // A valid table on the wrong class: RestartTrampoline doesn't declare the tile service's
        // methods.
        assertThrows(IllegalArgumentException.class, () -> mono.android.Runtime.register("T, A",
            RestartTrampoline.class, ValenceQsTileService.__md_methods));
    }
}
