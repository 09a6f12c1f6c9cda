/*
 * Follows one job through dispatcher actions on the test server (accept, vehicle moves, pickup,
 * close) and checks the events MyJobsTracker and ActiveJobTracker emit, with the job's estimate
 * and state. The job is written straight into the server's job table instead of being booked
 * through the client, so the test fixes its first state. after() advances the main looper's clock
 * so the trackers' timed updates run, and waitFor then lets their replies arrive.
 */
package com.cyridor.app.managers;

import android.os.Looper;

import com.cyridor.app.TestApp;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.server.JobsService;
import com.cyridor.server.TaxiServer;
import com.cyridor.util.UpdateSubscriber;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trackers' events as the dispatcher moves a job: MyJobsTracker 1 = the job changed, 2 = its
 * estimated pickup time changed; ActiveJobTracker 1 = the target job changed, 2 = its vehicle moved.
 */
@RunWith(RobolectricTestRunner.class)
public class JobTrackersTest {
    /**
     * Jobs-tracker events as "type:jobId" strings.
     */
    private final List<String> mJobEvents = new ArrayList<>();
    private final List<Integer> mActiveEvents = new ArrayList<>();

    /**
     * Looks up the client's id by email (0 if no client matches) and stores an unassigned job with
     * status 0x10000 for it.
     */
    private long book(TaxiServer server) throws Exception {
        long client = 0;
        for (JSONObject c : server.clients.values()) {
            if (c.getString("email").equals("anna@example.com")) {
                client = c.getLong("id");
            }
        }
        ClientJob job = ClientJob.createDefault();
        job.mRoute.mFrom = new Coords(24.9384, 60.1699);
        job.mRoute.mTo = new Coords(24.96, 60.18);
        long id = server.nextId();
        server.jobs.put(id, job.toJSON().put("id", id).put("client_id", client)
                .put("state", new JSONObject().put("status", 0x10000).put("state", 0).put("assigned_vehicle", 0)));
        return id;
    }

    private void after(int seconds) {
        // Moves Robolectric's main-looper clock forward so delayed posts due in that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void dispatcherMovesReachTheListenersAsTheirEventTypes() throws Exception {
        TaxiServer server = TestApp.server();
        JobsService dispatcher = JobsService.of(server);
        TestApp.signIn("anna@example.com");
        long id = book(server);
        MyJobsTracker jobs = TestApp.app().getBookerManager().getMyJobsTracker();
        ActiveJobTracker active = TestApp.app().getBookerManager().getPendingTracker().getActiveJobTracker();

        jobs.subscribe((type, jobId) -> mJobEvents.add(type + ":" + jobId));
        jobs.addJobTimesSubscriber(new UpdateSubscriber(1000));
        TestApp.waitFor(() -> mJobEvents.contains("1:" + id));
        // With no vehicle assigned, there is no pickup estimate yet.
        assertEquals(0, jobs.getStampedJob(id).mEstimatedWhen);

        // accepted: the job changed (1), and a vehicle on its way gives a pickup estimate (2)
        mJobEvents.clear();
        // The vehicle stands 0.01 degrees of latitude north of the pickup.
        dispatcher.moveVehicle(101, 60.1799, 24.9384);
        dispatcher.accept(id, 101);
        // Asks for the new state at once instead of waiting for a timed update.
        jobs.refresh();
        TestApp.waitFor(() -> mJobEvents.contains("2:" + id));
        assertEquals("[1:" + id + ", 2:" + id + "]", mJobEvents.toString());
        ClientJob job = jobs.getStampedJob(id).mJob;
        assertEquals(1, job.mState.mState);
        assertEquals(101, job.mState.mAssignedVehicle);
        assertEquals(1, job.mCompanyId);
        long estimate = jobs.getStampedJob(id).mEstimatedWhen;
        // about 1.1 km at 30 km/h
        long seconds = (estimate - System.currentTimeMillis()) / 1000;
        assertTrue("estimate " + seconds, seconds > 100 && seconds < 140);

        // followed: the first answer brings the job (1) and its vehicle's position (2)
        active.setTargetJobId(id);
        active.subscribe(type -> mActiveEvents.add(type));
        // The first reply for the target job brings the job (1) and then the vehicle position (2).
        TestApp.waitFor(() -> mActiveEvents.contains(2));
        assertEquals("[1, 2]", mActiveEvents.toString());
        assertEquals(60.1799, active.getVehicleLocations().get(0).mLocation.lat, 1e-9);
        assertEquals("T101", active.getVehicleInfo(1, 101).mCallsign);
        assertEquals("City Taxi", active.getCompanyInfo(1).mName);

        // the vehicle comes closer: a move (2) and a new estimate for the jobs tracker's subscribers (2)
        mJobEvents.clear();
        // Now 0.001 degrees, about 111 m, from the pickup.
        dispatcher.moveVehicle(101, 60.1709, 24.9384);
        after(3);
        TestApp.waitFor(() -> mActiveEvents.size() == 3 && mJobEvents.contains("2:" + id));
        assertEquals("[1, 2, 2]", mActiveEvents.toString());
        // A move alone does not report the job as changed.
        assertFalse(mJobEvents.contains("1:" + id));
        assertTrue(jobs.getStampedJob(id).mEstimatedWhen < estimate);

        // picked up: the target job changed (1); closed: changed (1), and its vehicle is no longer reported (2)
        dispatcher.pickUp(id);
        after(3);
        TestApp.waitFor(() -> mActiveEvents.size() == 4);
        assertEquals(Integer.valueOf(1), mActiveEvents.get(3));
        // After pickup, the job's state reads 3.
        assertEquals(3, jobs.getStampedJob(id).mJob.mState.mState);
        dispatcher.close(id);
        after(3);
        TestApp.waitFor(() -> mActiveEvents.size() == 6);
        assertEquals("[1, 2, 2, 1, 1, 2]", mActiveEvents.toString());
        // After closing, no vehicle location is reported.
        assertTrue(active.getVehicleLocations().isEmpty());
        assertFalse(jobs.getStampedJob(id).mJob.isOpen());
        assertTrue(mJobEvents.contains("1:" + id));
    }
}
