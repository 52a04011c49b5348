/*
 * Reads the presets through DbHelper and expects five rows, each with id and model number equal to
 * its list position. Only row 0 is chosen, volume is 0 and the checked bands are 5. The test then
 * saves a change to row 3 and runs MyApplication.onCreate a second time.
 */
package com.melvitix.audiocontrol.database;

import static org.junit.Assert.assertEquals;

import com.melvitix.audiocontrol.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The first start seeds the five EQ presets in eq.db; later starts keep what the user stored. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void theFirstStartSeedsFivePresetsOnce() {
        List<EqEntity> presets = DbHelper.getInstance().queryAll();
        assertEquals(5, presets.size());
        for (int i = 0; i < 5; i++) {
            EqEntity preset = presets.get(i);
            assertEquals(i, preset.getId());
            assertEquals(i, preset.getModelNum());
            assertEquals(i == 0, preset.isChoosing());
            assertEquals(0, preset.getVolume());
            assertEquals(5, preset.getOverall());
            assertEquals(5, preset.getKhz0());
            assertEquals(5, preset.getKhz8000());
        }
        // Row 3 gets values unlike the seed, 9 at 2500 Hz and volume 4, so seeding again would
        // show by turning them back to 5 and 0.
        EqEntity changed = presets.get(3);
        changed.setKhz2500(9);
        changed.setVolume(4);
        DbHelper.getInstance().update(changed);

        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        List<EqEntity> again = DbHelper.getInstance().queryAll();
        assertEquals(5, again.size());
        assertEquals(9, again.get(3).getKhz2500());
        assertEquals(4, again.get(3).getVolume());
        assertEquals(5, again.get(2).getKhz2500());
    }
}
