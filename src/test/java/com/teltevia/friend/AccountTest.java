package com.teltevia.friend;

import com.teltevia.friend.model.User;
import com.teltevia.friend.ui.HomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AccountTest extends AppTest {

    @Test
    public void signInOpensHome() throws Exception {
        member("13800000001", "小明", User.Sex.Male, null);
        HomeActivity home = signIn("13800000001");
        assertNotNull(home);
        assertEquals("13800000001", User.getCurrentUser().getUsername());
        assertEquals("13800000001", AppConfig.getUsername());
    }
}
