/*
 * Checks the repository's record rules on a fresh database. One record is stored for user 7, and
 * its id is read back. The test then expects that lookup by id returns the row with its
 * comma-separated samples, that an unknown id or a user that was never stored gives null, and that
 * changing the remark and user id in place moves the row off user 7's list.
 */
package com.talvalia.emayecgmonitor;

import static com.talvalia.emayecgmonitor.UsersJobsTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvalia.emayecgmonitor.repository.EcgInfo;
import com.talvalia.emayecgmonitor.repository.EmRepository;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /** The report screens rest on these: one record or null by id, and its moves to a remark and a user. */
    @Test
    public void recordByIdIsOneRowWithItsWaveOrNull() throws Exception {
        EmRepository repository = new EmRepository(RuntimeEnvironment.getApplication());
        // The id is not known before storing, so it is read back through user 7's list, which
        // holds only this row.
        int id = background(() -> {
            repository.insertEcgInfo(Collections.singletonList(new EcgInfo(7, "2021-01-01 08:00:00", 60, 30, "No abnormalities", null, 1, "1,-2,3")));
            return repository.ecgInfosByUserId(7).get(0).id;
        });
        assertEquals("1,-2,3", background(() -> repository.ecgInfoById(id)).metadata);
        // Only one row was inserted, so the next id has no row and the lookup must yield null
        // rather than throw.
        assertNull(background(() -> repository.ecgInfoById(id + 1)));
        assertNull(background(() -> repository.userById(1)));

        background(() -> {
            repository.updateEcgInfoRemark(id, "after a run");
            repository.updateEcgInfoUserId(id, 8);
            return null;
        });
        EcgInfo moved = background(() -> repository.ecgInfoById(id));
        // Joining the three fields makes one failure message that shows every field at once.
        assertEquals("after a run 8 1,-2,3", moved.remark + " " + moved.userId + " " + moved.metadata);
        assertTrue(background(() -> repository.ecgInfosByUserId(7)).isEmpty());
    }
}
