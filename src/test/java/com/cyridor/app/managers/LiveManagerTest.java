/*
 * Checks that the live manager keeps as items only the vehicles inside the set bounds, keyed by a
 * per-vehicle uid. Vehicles are placed through the dispatcher, and the manager is activated after
 * its bounds are set. The test then advances the main looper so further updates run: a vehicle
 * that leaves the box is dropped, and a kept item stays the same object. After deactivate, no more
 * events arrive.
 */
package com.cyridor.app.managers;

import android.os.Looper;

import com.cyridor.app.TestApp;
import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.map.FixBounds;
import com.cyridor.server.JobsService;
import com.cyridor.server.TaxiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Only the vehicles inside the bounds are live items; one that leaves them is dropped. */
@RunWith(RobolectricTestRunner.class)
public class LiveManagerTest {
    /**
     * Number of update events the live manager has sent.
     */
    private int mEvents = 0;

    @Test
    public void liveItemsAreTheVehiclesInsideTheBounds() throws Exception {
        TaxiServer server = TestApp.server();
        JobsService dispatcher = JobsService.of(server);
        // vehicles 101 (uid 5000) and 203 (uid 5006) inside a box away from the fleet, 102 just outside
        dispatcher.moveVehicle(101, 61.05, 25.05);
        dispatcher.moveVehicle(203, 61.099, 25.001);
        // Latitude 61.101 is just above maxLat 61.1.
        dispatcher.moveVehicle(102, 61.101, 25.05);
        FixBounds bounds = new FixBounds();
        bounds.minLat = 61.0;
        bounds.maxLat = 61.1;
        bounds.minLon = 25.0;
        bounds.maxLon = 25.1;

        LiveManager live = TestApp.app().getLiveManager();
        live.subscribe(e -> mEvents++);
        live.setBounds(bounds);
        live.activate();
        TestApp.waitFor(() -> mEvents == 1);
        // Items are keyed by uid, not by vehicle id.
        assertEquals(new HashSet<>(Arrays.asList(5000, 5006)), live.getItemMap().keySet());
        // Items of company 2, whose info is also checked below.
        List<VehicleItem> harbour = live.getVehicleItemmap().getItems(2);
        assertEquals(1, harbour.size());
        assertEquals(203, harbour.get(0).mVehicleInfo.mVehicleId);
        assertEquals("Harbour Cabs", live.getCompanyInfo(2).mName);
        // Marking the item selected shows below whether its state survives an update.
        harbour.get(0).mSelected = true;

        // 101 drives out; the next update a few seconds later keeps 203's item as it was
        dispatcher.moveVehicle(101, 60.5, 25.05);
        dispatcher.moveVehicle(203, 61.098, 25.002);
        // Five seconds on the main looper lets the next timed update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestApp.waitFor(() -> mEvents == 2);
        assertEquals(new HashSet<>(Arrays.asList(5006)), live.getItemMap().keySet());
        VehicleItem item = live.getItemMap().get(5006);
        // The item is the same object, with its location updated and its selection kept.
        assertSame(harbour.get(0), item);
        assertEquals(true, item.mSelected);
        assertEquals(61.098, item.mLocation.lat, 1e-9);

        // inactive: no more updates
        live.deactivate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Gives any request already under way time to answer before the looper is drained, so a
        // late event would still be counted.
        Thread.sleep(200);
        TestApp.idle();
        assertEquals(2, mEvents);
    }
}
