/*
 * Checks how InitConfig parses a server reply and how long a saved copy stays valid in shared
 * preferences.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class InitConfigTest {

    @Test
    public void aServerReplyIsParsedAndKeptForADay() {
        InitConfig config = new InitConfig().parse("{\"salt\":\"s1\",\"timeouts\":{\"upload\":30,\"gets\":15,\"process\":120},"
                + "\"messages\":{\"connection_error\":\"offline\"}}");
        // Timeouts arrive in seconds and are kept in milliseconds: 30 becomes 30000.
        assertEquals(30000, config.uploadTimeout);
        assertEquals(15000, config.getsTimeout);
        assertEquals(120000, config.processTimeout);
        // A later reply that holds only a salt replaces the salt but keeps the earlier timeouts
        // and messages.
        config.parse("{\"salt\":\"s2\"}");
        assertEquals("s2", config.salt);
        assertEquals(30000, config.uploadTimeout);
        assertEquals("offline", config.noConnectionMessage);

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prp_core_preferences", Context.MODE_PRIVATE);
        config.save(prefs);
        long synced = prefs.getLong("prp_core_init_last_sync", 0);
        // Moving the sync time back one day and one second makes load return null; restoring the
        // time makes the saved values load again.
        prefs.edit().putLong("prp_core_init_last_sync", synced - 24 * 60 * 60 * 1000 - 1000).commit();
        assertNull(InitConfig.load(prefs));

        prefs.edit().putLong("prp_core_init_last_sync", synced).commit();
        assertEquals("s2", InitConfig.load(prefs).salt);
        assertEquals(15000, InitConfig.load(prefs).getsTimeout);
    }
}
