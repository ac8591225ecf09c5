/*
 * With no stored session, the launcher activity must hand off to the sign-in screen, which then
 * shows its login button.
 */
package com.talvivia.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest extends AppTestBase {
    @Test
    public void launcherWithNoSessionReachesSignIn() throws Exception {
        MainActivity main = open(MainActivity.class);
        LoginActivity login = follow(started(main));
        assertEquals(LoginActivity.class, login.getClass());
        waitText(login, "login_btn");
    }
}
