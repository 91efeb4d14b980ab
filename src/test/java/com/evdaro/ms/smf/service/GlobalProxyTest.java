package com.evdaro.ms.smf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.os.Process;

import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.proxy.ProxyManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPackageManager;

/** The global proxy, set, got and reset (102-104) for the package that locked it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {UsimShadow.class, GlobalProxyTest.SystemProxy.class})
public class GlobalProxyTest {
    /** The system's connectivity service keeps the global proxy; Robolectric's doesn't. */
    @Implements(ConnectivityManager.class)
    public static class SystemProxy extends ShadowConnectivityManager {
        private ProxyInfo global;

        @Implementation
        protected void setGlobalProxy(ProxyInfo proxy) {
            global = proxy == null || proxy.getHost() == null || proxy.getHost().isEmpty() ? null : proxy;
        }

        @Implementation
        protected ProxyInfo getGlobalProxy() {
            return global;
        }
    }

    private static final String OTHER = "com.example.sharedapp";
    @Rule
    public final Carrier carrier = new Carrier();
    private AccessToken token;

    @Before
    public void setUp() throws Exception {
        // The app and a second package share the app's uid; each is signed once.
        ShadowPackageManager pm = shadowOf(carrier.app.getPackageManager());
        PackageInfo other = new PackageInfo();
        other.packageName = OTHER;
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = OTHER;
        pm.installPackage(other);
        for (String pkg : new String[] {carrier.app.getPackageName(), OTHER}) {
            pm.getInternalMutablePackageInfo(pkg).signatures = new Signature[] {new Signature(pkg.getBytes())};
        }
        pm.setPackagesForUid(Process.myUid(), carrier.app.getPackageName(), OTHER);
        token = carrier.token("proxy", "spws", "https://api.carrier.example/auth/modify_device_global_proxy");
    }

    private String reset(String callingPackage) throws Exception {
        return Carrier.error(carrier.send(0, "smf_transaction_id", 103, "smf_oauth_token", token.toJsonString(),
                "callingPackageName", callingPackage));
    }

    @Test
    public void setGetAndResetByTheLockedPackageOnly() throws Exception {
        ProxyManager proxies = ProxyManager.getInstance(carrier.app);
        assertTrue(proxies.setProxy(token, ProxyInfo.buildDirectProxy("proxy.corp.example", 3128)));
        ProxyInfo set = proxies.getProxy(token);
        assertEquals("proxy.corp.example", set.getHost());
        assertEquals(3128, set.getPort());
        assertEquals("1 global_proxy_already_set", Carrier.error(carrier.send(0, "smf_transaction_id", 102,
                "smf_oauth_token", token.toJsonString(), "callingPackageName", OTHER,
                "globalProxy", ProxyInfo.buildDirectProxy("other.example", 8080))));

        assertEquals("1 global_proxy_caller_mismatch", reset(OTHER));
        assertTrue(proxies.clearProxy(token));
        assertNull(proxies.getProxy(token));
        assertTrue(proxies.setProxy(token, ProxyInfo.buildDirectProxy("proxy2.corp.example", 8080)));
        assertEquals("proxy2.corp.example", proxies.getProxy(token).getHost());
    }

    @Test
    public void keepsTheExclusionListsOfTheLockedAndThePriorProxy() throws Exception {
        ConnectivityManager cm = carrier.app.getSystemService(ConnectivityManager.class);
        cm.setGlobalProxy(ProxyInfo.buildDirectProxy("old.corp.example", 8080, Arrays.asList("intranet.example", "mail.example")));
        ProxyManager proxies = ProxyManager.getInstance(carrier.app);
        assertTrue(proxies.setProxy(token, ProxyInfo.buildDirectProxy("proxy.corp.example", 3128, Arrays.asList("a.example", "b.example"))));
        assertEquals(Arrays.asList("a.example", "b.example"), Arrays.asList(proxies.getProxy(token).getExclusionList()));

        assertTrue(proxies.clearProxy(token));
        assertEquals("old.corp.example", cm.getGlobalProxy().getHost());
        assertEquals(Arrays.asList("intranet.example", "mail.example"), Arrays.asList(cm.getGlobalProxy().getExclusionList()));
    }

    @Test
    public void refusesASetWithoutProxyOrScope() throws Exception {
        assertEquals("3 globalProxy", Carrier.error(carrier.send(0, "smf_transaction_id", 102,
                "smf_oauth_token", token.toJsonString(), "callingPackageName", carrier.app.getPackageName())));
        AccessToken other = carrier.token("other", "bearer", "access_device_info");
        assertEquals("5 https://api.carrier.example/auth/modify_device_global_proxy", Carrier.error(carrier.send(0,
                "smf_transaction_id", 104, "smf_oauth_token", other.toJsonString(),
                "callingPackageName", carrier.app.getPackageName())));
    }
}
