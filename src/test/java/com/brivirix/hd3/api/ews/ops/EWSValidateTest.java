package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.platform.cypher.SecureString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EWSValidateTest {
    private final Caller caller = new Caller();

    public EWSValidateTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    private Bundle validate() {
        return new EWSValidate(caller.context, caller.account, caller.alarm, caller.factory)
                .validate(caller.server.url(), false);
    }

    @Test
    public void validatesAndReportsTheServerBuild() {
        Bundle result = validate();
        assertEquals(-1, result.getInt("nx_error_code"));
        assertEquals("15.1.2507.6", result.getString("validate_bundle_exchange_build_number"));
    }

    @Test
    public void wrongPasswordFails() {
        Bean.values(caller.hostAuth).put("password", new SecureString("wrong"));
        assertEquals(0, validate().getInt("nx_error_code"));
    }
}
