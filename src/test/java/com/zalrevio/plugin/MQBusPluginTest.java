/*
 * Checks the MQBusPlugin message bus through Bridge. A subscribe call keeps its callback open and
 * receives, as plain messages, the data of each later publish on the same topic from another
 * client. remove ends the subscription.
 */
package com.zalrevio.plugin;

import com.zalrevio.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MQBusPluginTest {

    private static String args(String topic, String clientId, String data) throws Exception {
        // A null data leaves "args" out of the object, since JSONObject.put with a null value
        // drops the key.
        return "[" + new JSONObject().put("topic", topic).put("clientId", clientId).put("args", data) + "]";
    }

    @Test
    public void subscriberGetsEveryLaterPublishOnItsTopic() throws Exception {
        Bridge bridge = Bridge.start();
        String sub = bridge.exec("MQBusPlugin", "subscribe", args("news", "a", null));
        assertTrue(bridge.call("MQBusPlugin", "publish", args("news", "b", "one"), 2000).get(0).ok);
        bridge.call("MQBusPlugin", "publish", args("other", "b", "elsewhere"), 2000);
        bridge.call("MQBusPlugin", "publish", args("news", "b", "two"), 2000);

        List<Bridge.Result> got = bridge.resultsOf(sub);
        // The publish on "other" must not reach the "news" subscriber, so only two messages
        // arrive.
        assertEquals(2, got.size());
        assertEquals("one", got.get(0).message);
        assertEquals("two", got.get(1).message);
        assertTrue(got.get(1).keep);

        assertTrue(bridge.call("MQBusPlugin", "remove", args("news", "a", null), 2000).get(0).ok);
        bridge.call("MQBusPlugin", "publish", args("news", "b", "three"), 2000);
        // After remove, the publish of "three" adds nothing to the subscriber's answers.
        assertEquals(2, bridge.resultsOf(sub).size());
        // Removing again finds no subscription and fails; an empty topic on publish is an argument
        // error (1001).
        assertFalse(bridge.call("MQBusPlugin", "remove", args("news", "a", null), 2000).get(0).ok);

        Bridge.Result empty = bridge.call("MQBusPlugin", "publish", args("", "b", "x"), 2000).get(0);
        assertEquals(1001, new JSONObject(empty.message).getInt("code"));
    }
}
