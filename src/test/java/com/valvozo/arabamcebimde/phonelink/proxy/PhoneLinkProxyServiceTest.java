/*
 * Checks with Robolectric that a repeated start command makes PhoneLinkProxyService close the
 * proxy listener it opened earlier, and that it keeps exactly one network callback registered with
 * ConnectivityManager, which destroy then removes. The test brings the service to a listening
 * state by reporting an established link and a token message for generation 1. It takes the port
 * from the last "CarosProxy" log line. It proves the port is held by trying to bind it on the
 * address that PhoneLinkCarTest.wifiOnOwnIpv4 returned.
 */
package com.valvozo.arabamcebimde.phonelink.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.valvozo.arabamcebimde.phonelink.PhoneLinkCarTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneLinkProxyServiceTest {

    /**
     * A BindException means something already holds address:port. A successful bind means the port
     * is free, and try-with-resources closes the probe at once so the port is released again. Any
     * other IOException propagates and fails the test.
     */
    private static boolean listens(InetAddress address, int port) throws Exception {
        try (ServerSocket probe = new ServerSocket()) {
            probe.bind(new InetSocketAddress(address, port));
            return false;
        } catch (BindException e) {
            return true;
        }
    }

    @Test
    public void aSecondStartCommandClosesTheFirstListenerAndKeepsOneWifiCallback()
            throws Exception {
        ConnectivityManager cm =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        InetAddress own = PhoneLinkCarTest.wifiOnOwnIpv4(cm);
        ServiceController<PhoneLinkProxyService> controller =
                Robolectric.buildService(PhoneLinkProxyService.class).create().startCommand(0, 1);
        PhoneLinkProxyService service = controller.get();
        service.onPhoneLinkEstablished(1);
        // The token goes out under the same generation, 1, as the established link, so the service
        // should be listening by the time the log is read.
        service.onPhoneLinkAppMessage(ProxyMessages.token(new byte[32]), 1);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CarosProxy");
        String started = logs.get(logs.size() - 1).msg;
        // Strips every non-digit from the message and parses what is left: "proxy on port 8123"
        // gives 8123. Any other digit in the text would be glued onto the number.
        int port = Integer.parseInt(started.replaceAll("\\D", ""));
        if (!listens(own, port)) fail(started + ", but nothing listens there");

        // Start id 2 on the same service instance; the port from start id 1 must be free
        // afterwards.
        controller.startCommand(0, 2);
        if (listens(own, port)) fail("the first start command's proxy still listens on " + port);
        // Exactly one callback after the restart shows the second start did not add a registration
        // on top of the first.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        controller.destroy();
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
    }
}
