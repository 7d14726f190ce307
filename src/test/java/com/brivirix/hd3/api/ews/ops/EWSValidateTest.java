/*
 * Robolectric tests of EWSValidate against the Exchange server of the Caller harness. They read
 * nx_error_code and the build number from the returned Bundle, and check the GetFolder request the
 * server last recorded. The last test checks the EWSUtils build-number mapping directly. JUnit 4
 * makes a new instance, and so a new Caller, for each test, and tearDown closes it, so no setting
 * changed in one test reaches another.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import android.os.Bundle;

import com.brivirix.hd3.api.ews.EWSUtils;
import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.platform.cypher.SecureString;
import com.brivirix.hd3.domain.repository.CertificateKeyRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import stubs.exchange.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class EWSValidateTest {
    private final Caller caller = new Caller();

    public EWSValidateTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * A new EWSValidate is built for each call, so a test can change settings between calls and
     * validate again.
     */
    private Bundle validate(String url, boolean trustAll) {
        return new EWSValidate(caller.context, caller.account, caller.alarm, caller.factory).validate(url, trustAll);
    }

    @Test
    public void validatesAndReportsTheServerBuild() {
        Bundle result = validate(caller.server.url(), false);
        // Success reports -1. The build the server announces comes back unchanged, even though
        // GetFolder was sent asking for Exchange2010.
        assertEquals(-1, result.getInt("nx_error_code"));
        assertEquals("15.1.2507.6", result.getString("validate_bundle_exchange_build_number"));
        assertEquals("Exchange2010", caller.server.lastRequest("GetFolder").requestedVersion);
    }

    @Test
    public void validatesOverHttpsTrustingAllOrWithAClientCertificate() throws Exception {
        assertEquals(-1, validate(caller.server.httpsUrl(), true).getInt("nx_error_code"));
        assertFalse(caller.server.lastRequest("GetFolder").clientCertificate);

        KeyStore keys = ExchangeServer.clientKeyStore();
        CertificateKeyRepository repository = caller.factory.getCertificateKeyRepository();
        // when() needs this repository to be a Mockito mock. It returns the test store's key for
        // alias client and, through Arrays.copyOf to length 1 as X509Certificate[], only the first
        // certificate of that chain.
        when(repository.getPrivateKey("client")).thenReturn((PrivateKey) keys.getKey("client", ExchangeServer.STORE_PASSWORD.toCharArray()));
        when(repository.getCertificateChain("client")).thenReturn(Arrays.copyOf(keys.getCertificateChain("client"), 1, X509Certificate[].class));
        // With the alias set on the host auth, the same trust-all call now shows a client
        // certificate in the server's GetFolder record.
        Bean.values(caller.hostAuth).put("clientCertAlias", "client");
        assertEquals(-1, validate(caller.server.httpsUrl(), true).getInt("nx_error_code"));
        assertTrue(caller.server.lastRequest("GetFolder").clientCertificate);
    }

    @Test
    public void wrongPasswordOldServerAndUnsavedAccountReportTheirCodes() {
        Bean.values(caller.hostAuth).put("password", new SecureString("wrong"));
        assertEquals(0, validate(caller.server.url(), false).getInt("nx_error_code"));

        Bean.values(caller.hostAuth).put("password", new SecureString("password"));
        caller.server.setServerBuild(14, 0, 639, 21, "Exchange2010");
        Bundle old = validate(caller.server.url(), false);
        assertEquals(9, old.getInt("nx_error_code"));
        assertEquals("14.0.639.21", old.getString("validate_bundle_exchange_build_number"));

        Bean.values(caller.account).put("id", -1L);
        assertEquals(61, validate(caller.server.url(), false).getInt("nx_error_code"));
    }

    @Test
    public void buildNumbersMapToVersions() {
        assertEquals(ExchangeVersion.Exchange2013_SP1, EWSUtils.getExchangeVersion("15.0.847.32"));
        assertEquals(ExchangeVersion.Exchange2013, EWSUtils.getExchangeVersion("15.0.516.32"));
        assertEquals(ExchangeVersion.Exchange2010_SP2, EWSUtils.getExchangeVersion("14.3.123.4"));
        assertEquals(ExchangeVersion.Exchange2010_SP1, EWSUtils.getExchangeVersion("14.1.218.15"));
        assertTrue(EWSUtils.isSupportedExchangeBuildNumber("14.1.218.15"));
        // Builds 8.x and 6.5, non-numeric text and null all count as unsupported. A one-part build
        // such as 15 maps to no version at all.
        for (String unsupported : new String[]{"8.1.240.6", "6.5.7638", "x.y.z", null}) {
            assertFalse(unsupported, EWSUtils.isSupportedExchangeBuildNumber(unsupported));
        }
        assertNull(EWSUtils.getExchangeVersion("15"));
    }
}
