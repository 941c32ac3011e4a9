/*
 * Checks two SDK rules under Robolectric. The logger drops messages below its set level, and
 * formats the ones it keeps under a single tag read back through ShadowLog. The session manager
 * takes a given session id, makes a new one for null or the reserved id, and saves the result in
 * the app's preferences.
 */
package com.tordenix.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.logger.LoggerLevelEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void loggerDropsMessagesBelowItsLevelAndWritesTheRestUnderOneTag() {
        // At the warning level the info call below is dropped, and the warning and error calls
        // pass.
        Logger.setLevel(LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING);
        Logger.info("Part", "dropped %d", 1);
        Logger.warning("Part", "kept %d", 2);
        Logger.error("Part", "also kept");
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AlibabaCloudRUM");
        // Two entries remain, one for the warning and one for the error.
        assertEquals(2, logs.size());
        ShadowLog.LogItem first = logs.get(0);
        assertEquals("AlibabaCloudRUM", first.tag);
        // The arguments are formatted in ("kept %d" with 2 gives "kept 2"), and the module name is
        // prefixed in brackets.
        assertEquals("[Part] kept 2", first.msg);
        assertEquals(android.util.Log.WARN, first.type);
    }

    @Test
    public void sessionIdIsRestoredOrNewAndAlwaysSaved() {
        Application app = RuntimeEnvironment.getApplication();
        // The preferences file name is derived from the appId ("sessApp" gives "sessApp_rum"), so
        // the context and appId are set before any session call.
        SdkContext.getInstance().setApplicationContext(app);
        SdkContext.getInstance().setAppId("sessApp");

        SessionManager.initSessionId("kept-11");
        assertEquals("kept-11", SessionManager.getSessionId());

        // With null, a new id is made: 36 hex or dash characters followed by "-11".
        SessionManager.initSessionId(null);
        String fresh = SessionManager.getSessionId();
        assertTrue(fresh.matches("[0-9a-f-]{36}-11"));
        assertEquals(fresh, app.getSharedPreferences("sessApp_rum", Context.MODE_PRIVATE).getString("session.id", null));

        // The reserved id is refused and replaced by a new id, which also differs from the
        // previous one.
        SessionManager.initSessionId(SdkContext.getInstance().getReservedSessionId());
        assertNotEquals(SdkContext.getInstance().getReservedSessionId(), SessionManager.getSessionId());
        assertFalse(SessionManager.getSessionId().equals(fresh));
    }
}
