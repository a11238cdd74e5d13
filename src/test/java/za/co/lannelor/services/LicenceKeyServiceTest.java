/*
 * Robolectric tests of LicenceKeyService's failure paths. Each test runs onHandleIntent for a
 * product id and expects exactly one LICENCE_KEY_REQUEST_FAILED local broadcast carrying the
 * product id, the user id and an error message, plus an error type for refusals by the server or
 * the licence. The server is either absent or a LicenceServerStandIn on the port from
 * R.string.LICENCE_SERVER_URL, so nothing leaves the machine.
 */
package za.co.lannelor.services;

import static org.junit.Assert.*;
import static za.co.lannelor.TestSupport.*;
import static za.co.lannelor.services.LicenceKeyService.*;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import za.co.lannelor.R;
import za.co.lannelor.provider.LannelorContract.LicenceKeys;
import za.co.lannelor.stubs.LicenceServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LicenceKeyServiceTest {
    private List<Intent> broadcasts;
    private int port;

    @Before
    public void setUp() {
        signIn(5);
        insertProduct(1, "book", null, "EPUB");
        broadcasts = localBroadcasts(LICENCE_KEY_REQUEST_FAILED, LICENCE_KEY_REQUEST_SUCCESS);
        port = Uri.parse(app().getString(R.string.LICENCE_SERVER_URL)).getPort();
    }

    /** Requests the key and returns the failure, which carries the product and user ids. */
    private Intent failedRequest(int productId) {
        Intent intent = new Intent(app(), LicenceKeyService.class).putExtra("product_id", productId);
        // Called directly on the test thread rather than through startService, so the request is
        // finished before idle delivers the broadcast.
        Robolectric.buildService(LicenceKeyService.class, intent).create().get().onHandleIntent(intent);
        idle();
        assertEquals(1, broadcasts.size());
        // Removing it leaves the list empty, so a later call in the same test again sees exactly
        // one broadcast.
        Intent failed = broadcasts.remove(0);
        assertEquals(LICENCE_KEY_REQUEST_FAILED, failed.getAction());
        assertEquals(productId, failed.getIntExtra("product_id", -1));
        assertEquals(app().getAuthCredentials().getUserId(), failed.getIntExtra("user_id", -1));
        return failed;
    }

    private static int storedKeys() {
        return rows(LicenceKeys.buildLicenceKeysUri(), null, null, "_id").size();
    }

    @Test
    public void licenceServerRefusesTheRequest() throws IOException {
        LicenceServerStandIn server = new LicenceServerStandIn(port);
        try {
            Intent failed = failedRequest(1);

            assertEquals("REQUEST_DENIED", failed.getStringExtra(EXTRA_ERROR_TYPE));
            assertEquals(app().getString(R.string.drm_licence_denied), failed.getStringExtra(EXTRA_ERROR_MESSAGE));
            assertEquals(1, server.refusedRequests());
            // Padding with "&" makes each check match a whole name=value pair, so "product_id=1"
            // cannot match "product_id=12".
            String request = "&" + server.lastRequest() + "&";
            for (String parameter : new String[]{"product_id=1", "user_id=5", "auth_token=token5",
                    "checksum=" + app().getApplicationChecksum().getChecksum()}) {
                assertTrue(request, request.contains("&" + parameter + "&"));
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
        // A refused request must store no licence key.
        assertEquals(0, storedKeys());
    }

    @Test
    public void unreachableLicenceServerFails() {
        Intent failed = failedRequest(1);

        assertEquals("Error executing request", failed.getStringExtra(EXTRA_ERROR_MESSAGE));
        assertNull(failed.getStringExtra(EXTRA_ERROR_TYPE));
    }

    @Test
    public void invalidRequestsFail() {
        // Id 0 is rejected before any lookup, and 99 has no product row. After closeUserSession
        // the user is 0 and unauthenticated, so the service refuses without a login.
        assertEquals("Invalid product id [productId=0]", failedRequest(0).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertEquals("Could not find product [productId=99]", failedRequest(99).getStringExtra(EXTRA_ERROR_MESSAGE));

        app().closeUserSession();

        assertEquals("Requires login to retrieve a license key [productId=1]", failedRequest(1).getStringExtra(EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void expiredStoredKeyFailsWithoutAskingTheServer() {
        // EXPIRES is a minute in the past, in milliseconds.
        insert(LicenceKeys.buildLicenceKeysUri(), "PRODUCT_ID", 1, "USER_ID", 5, "LICENCE_KEY", "expired",
                "EXPIRES", System.currentTimeMillis() - 60000);

        // Nothing listens, so a request to the server would fail with "Error executing request"
        Intent failed = failedRequest(1);

        assertEquals("LICENSE_PERIOD_EXPIRED", failed.getStringExtra(EXTRA_ERROR_TYPE));
        assertEquals(app().getString(R.string.drm_licence_expired), failed.getStringExtra(EXTRA_ERROR_MESSAGE));
    }
}
