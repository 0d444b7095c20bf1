package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.util.PersistentUtil;

import org.junit.Test;

public class InitJobTest extends SdkTestBase {

    @Test
    public void initShowsAgreementAndAgreeOpensLogin() throws Exception {
        startGame("{\"guest_mode\":1}");
        agree();
        assertNotNull(nextScreen(HomeActivity.class));
        assertEquals("1", PersistentUtil.getInstance().getPersistentValue("welcome_agree_privacy"));
    }
}
