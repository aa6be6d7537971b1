/*
 * Robolectric tests of the static SNS registry. They check the order getPlatforms returns after
 * setPlatformOrder, that a timeline platform is reachable under its base type, and that QQ log-out
 * reports RESULT_OK through the callback. The platform order is shared static state, so it is
 * reset after each test.
 */
package net.evrivio.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SNSPlatformsTest {

    @After
    public void restoreOrder() {
        // Passing every SNSType undoes one test's custom order so the next test does not inherit
        // it. Platforms set up by earlier tests stay registered.
        SNS.setPlatformOrder(SNSType.values());
    }

    @Test
    public void listsOrderedTypesFirstThenTheRest() {
        SNS.setupPlatform(SNSType.SNSSms);
        SNS.setupPlatform(SNSType.SNSWeibo, "key", "secret");
        SNS.setupPlatform(SNSType.SNSWeChatCircle, "key", "secret", true);
        // SNSLaiWangDynamic is in the order but never set up, so the expected first three skip it.
        // SNSSms is set up but not in the order, so it is expected at index 3 or later.
        SNS.setPlatformOrder(SNSType.SNSWeChatCircle, SNSType.SNSLaiWangDynamic, SNSType.SNSWeibo, SNSType.SNSWeChat);

        List<SNSType> platforms = SNS.getPlatforms();
        assertEquals(Arrays.asList(SNSType.SNSWeChatCircle, SNSType.SNSWeibo, SNSType.SNSWeChat),
                platforms.subList(0, 3));
        assertTrue(platforms.indexOf(SNSType.SNSSms) >= 3);
    }

    @Test
    public void timelinePlatformIsAlsoRegisteredUnderItsTimelineType() {
        SNS.setupPlatform(SNSType.SNSYiXinCircle, "key", "secret", true);
        assertSame(SNS.get(SNSType.SNSYiXin), SNS.get(SNSType.SNSYiXinCircle));
        assertEquals(SNSType.SNSYiXin, SNS.get(SNSType.SNSYiXinCircle).getSNSType());
    }

    @Test
    public void qqLogOutWorksWithoutALogInInThisProcess() {
        // Only an app id and false are given. The test expects exactly one callback, with
        // RESULT_OK, by the time logoutWithCallback returns, although nothing logged in.
        SNS.setupPlatform(SNSType.SNSQQ, "qq-app-id", false);
        final List<Integer> codes = new ArrayList<Integer>();
        SNS.logoutWithCallback(Robolectric.buildActivity(Activity.class).setup().get(), SNSType.SNSQQ, new SNSCallback() {
            @Override
            public void done(int code, SNSResponse response, SNSException e) {
                codes.add(code);
            }
        });
        assertEquals(Arrays.asList(Activity.RESULT_OK), codes);
    }
}
