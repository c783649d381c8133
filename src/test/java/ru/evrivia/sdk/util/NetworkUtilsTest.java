/*
 * Checks two request helpers against a local HTTP server set as proxy: requestUrlWithParams must
 * send its map as a form-encoded POST body, and sendTimeoutRequest must percent-encode the device
 * model in its query.
 */
package ru.evrivia.sdk.util;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import ru.evrivia.sdk.Evrivia;
import standin.StandInServer;
import testutil.Wait;

/** Network helpers: requestUrlWithParams posts its parameters form-encoded; timeout reports. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void requestUrlWithParamsPostsTheParameters() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data"), 0).start().useAsProxy();
        try {
            Evrivia.initialize(RuntimeEnvironment.getApplication(), "sovsport");
            // A LinkedHashMap keeps insertion order, so the body's parameter order, and so its
            // length, is fixed.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("name", "Ivan Petrov");
            params.put("phone", "+7 900");
            NetworkUtils.requestUrlWithParams("http://adv.adserver.example/form", params);
            // name=Ivan+Petrov&phone=%2B7+900
            Wait.until(() -> server.getRequests().contains("POST adv.adserver.example /form 31"));

            // A device name with a space still makes a valid timeout report
            ShadowBuild.setModel("Pixel 7");
            NetworkUtils.sendTimeoutRequest(1L);
            // The space in the model must arrive as %20, with other parameters on both sides.
            Wait.until(() -> server.getRequests().stream().anyMatch(r -> r.contains("/timeout?") && r.contains("&model=Pixel%207&")));
        } finally {
            server.stop();
        }
    }
}
