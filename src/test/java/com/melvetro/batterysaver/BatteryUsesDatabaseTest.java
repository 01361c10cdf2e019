/*
 * Checks that BatteryUsesDatabase returns records in the order saved and that onUpgrade drops and
 * recreates the table, leaving it empty.
 */
package com.melvetro.batterysaver;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryUsesDatabaseTest {

    @Test
    public void loadsRecordsInTheOrderSavedAndUpgradeEmptiesThem() {
        BatteryUsesDatabase database = new BatteryUsesDatabase(TestPhone.app());
        // Out of value order, so a match shows ordering by id rather than by text.
        String[] levels = {" 9", " 30", " 12"};
        for (String level : levels) {
            database.saveRecord(new BatteryLevelRecord(level, " 0"));
        }
        List<BatteryLevelRecord> records = database.loadRecords();
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], records.get(i).getChargeLevel());
        }
        // Called directly with versions 1 to 2 to run the drop-and-recreate path.
        database.onUpgrade(database.getWritableDatabase(), 1, 2);
        assertTrue(database.loadRecords().isEmpty());
    }
}
