/*
 * Builds Store objects from hash maps shaped like parsed server data. "opening_ranges" is a JSON
 * string of days, and "associations" holds a list of delivery_period maps. The tests check which
 * weekday each tour is attached to, and whether a tour is still valid for a date given its order
 * cutoff time. All dates are computed from the current time, so the planning always starts on the
 * day the test runs.
 */
package com.quavovex.ecommerce.monange.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavovex.ecommerce.util.UtilAnge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * One day in milliseconds; the long literal keeps products such as i * DAY in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** A store whose planning holds today and tomorrow, with today's tours 1 (order before 23h59) and 2 (before 00h00). */
    private static Store storeWithTodaysTours() throws Exception {
        // Dates are formatted with UtilAnge.sdfMysql, the format Store parses from "date".
        String today = UtilAnge.sdfMysql.format(new Date());
        String tomorrow = UtilAnge.sdfMysql.format(new Date(System.currentTimeMillis() + DAY));
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", "1");
        data.put("opening_ranges", "[{\"store_state\":\"o\",\"order_state\":\"o\",\"today\":true,\"tomorrow\":false,\"yesterday\":false,\"date\":\"" + today + "\"},"
                + "{\"store_state\":\"o\",\"order_state\":\"o\",\"today\":false,\"tomorrow\":true,\"yesterday\":false,\"date\":\"" + tomorrow + "\"}]");
        Store store = (Store) Store.buildFromHashMap(data);
        // Both days get the same two Tour objects. Tour 1's 23h59 top has not passed during almost
        // the whole day, and tour 2's 00h00 top has passed as soon as the day starts.
        for (String top : new String[]{"23h59", "00h00"}) {
            Tour tour = new Tour(1);
            tour.setId(top.equals("23h59") ? 1 : 2);
            tour.setTop(UtilAnge.sdfTour.parse(top));
            store.getStorePlanning()[0].getTourList().add(tour);
            store.getStorePlanning()[1].getTourList().add(tour);
        }
        return store;
    }

    @Test
    public void weekendToursAreAttachedToTheirSaturdayAndSunday() throws Exception {
        StringBuilder days = new StringBuilder();
        // Seven consecutive days from today, so each weekday appears once and only the first is
        // flagged as today.
        for (int i = 0; i < 7; i++) {
            days.append(i == 0 ? "[" : ",").append("{\"store_state\":\"o\",\"order_state\":\"o\",\"today\":").append(i == 0)
                    .append(",\"tomorrow\":false,\"yesterday\":false,\"date\":\"").append(UtilAnge.sdfMysql.format(new Date(System.currentTimeMillis() + i * DAY))).append("\"}");
        }
        List<Object> periods = new ArrayList<>();
        // Period days "6" and "7" are expected to land on Saturday and Sunday respectively.
        for (String day : new String[]{"6", "7"}) {
            HashMap<String, String> values = new HashMap<>();
            values.put("id_shop", "1");
            values.put("id_delivery_period", day);
            values.put("day", day);
            values.put("start_time_of_tour", "11h30");
            values.put("end_time_of_tour", "13h30");
            values.put("top_order_schedule", "09h30");
            values.put("perimeter", "3");
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("delivery_period", values);
            periods.add(entry);
        }
        HashMap<String, Object> associations = new HashMap<>();
        associations.put("delivery_periods", periods);
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", "1");
        data.put("opening_ranges", days.append("]").toString());
        data.put("associations", associations);
        Store store = (Store) Store.buildFromHashMap(data);

        for (StorePlanningDay day : store.getStorePlanning()) {
            int weekDay = day.getDeliveryDate().get(Calendar.DAY_OF_WEEK);
            // A weekday expects no tours, encoded as 0; Saturday expects its first tour's day to
            // be 6 and Sunday 7.
            assertEquals(weekDay == Calendar.SATURDAY ? 6 : weekDay == Calendar.SUNDAY ? 7 : 0,
                    day.getTourList().isEmpty() ? 0 : day.getTourList().get(0).getDay());
        }
    }

    @Test
    public void todaysTourIsRefusedOnlyOnceItsOrderBeforeTimeHasPassed() throws Exception {
        Store store = storeWithTodaysTours();
        Date now = new Date();

        assertTrue(store.isDeliveryPeriodValidForDate(1, now));
        // Tour 2 is refused today because its 00h00 order time is behind the current time, but it
        // is accepted for tomorrow.
        assertFalse(store.isDeliveryPeriodValidForDate(2, now));
        assertTrue(store.isDeliveryPeriodValidForDate(2, new Date(now.getTime() + DAY)));
        assertTrue(store.getPlanningDay(new Date(now.getTime() + DAY)).isTomorrow());
        // Three days ahead is outside the two-day planning, so no planning day is found.
        assertNull(store.getPlanningDay(new Date(now.getTime() + 3 * DAY)));
    }
}
