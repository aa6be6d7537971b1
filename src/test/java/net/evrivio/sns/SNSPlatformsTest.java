package net.evrivio.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SNSPlatformsTest {

    @After
    public void restoreOrder() {
        SNS.setPlatformOrder(SNSType.values());
    }

    @Test
    public void listsOrderedTypesFirstThenTheRest() {
        SNS.setupPlatform(SNSType.SNSSms);
        SNS.setupPlatform(SNSType.SNSWeibo, "key", "secret");
        SNS.setupPlatform(SNSType.SNSWeChatCircle, "key", "secret", true);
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
}
