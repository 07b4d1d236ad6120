package com.evdarix.app;

import org.junit.After;
import org.robolectric.shadows.ShadowLog;

/** The token-refresh start: runs the service as Android does (see the test), then prints the log. */
public class RegistrationStart extends AppInstanceIDListenerServiceTest {
    @After
    public void printLog() {
        ShadowLog.getLogs().forEach(item -> System.out.println(item.tag + ": " + item.msg));
    }
}
