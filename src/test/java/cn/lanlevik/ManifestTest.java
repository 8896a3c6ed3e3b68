/*
 * Checks that the authority in a LogProvider share URI resolves, through the package manager, to
 * LogProvider, and that the provider lets URI permissions be granted.
 */
package cn.lanlevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    /** The share intents' URIs reach LogProvider through the authority that it builds. */
    @Test
    public void shareUriResolvesToLogProvider() {
        Context context = RuntimeEnvironment.getApplication();
        String authority = LogProvider.shareUri(context, "x").getAuthority();
        // resolveContentProvider returns null when no provider claims the authority, so a missing
        // provider makes the next line fail.
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(authority, 0);
        assertEquals(LogProvider.class.getName(), provider.name);
        // Without this flag, the app that receives a share could not open the stream behind the
        // URI.
        assertTrue(provider.grantUriPermissions);
    }
}
