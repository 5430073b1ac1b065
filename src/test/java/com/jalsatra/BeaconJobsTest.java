package com.jalsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.evernote.android.job.JobManager;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.beacon.BeaconJob;
import com.jalsatra.beacon.BeaconReceiver;
import com.jalsatra.beacon.BeaconService;
import com.jalsatra.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** J27: scheduled and repeated BLE scans report the devices found to the server. */
@RunWith(RobolectricTestRunner.class)
public class BeaconJobsTest {
    @org.junit.Rule
    public final Harness.StillSearches stillSearches = new Harness.StillSearches();
    /** Venue 1's beacon on the server replacement. */
    private static final String BEACON = "C0:FF:EE:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();

    @Test
    public void bootAndTheMainScreenScheduleTheBeaconJob() {
        // The app's start set android-job up (it throws when no job API is declared).
        assertNotNull(JobManager.instance());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(Duration.ZERO);
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(BeaconJob.class.getName(), job.getService().getClassName());
        assertEquals(30000, job.getMinLatencyMillis());
        assertEquals(60000, job.getMaxExecutionDelayMillis());

        // The main screen's start cancels what is pending and schedules the beacon job again.
        scheduler.schedule(new JobInfo.Builder(7, new ComponentName(app, BeaconJob.class)).setMinimumLatency(1000).build());
        Harness.openMain("Boot User");
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertNotNull(scheduler.getPendingJob(0));
    }

    @Test
    public void beaconJobReportsFoundDevicesAndSchedulesItselfAgain() {
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = scanner();
        // No stored user: nothing is sent and no job follows.
        assertNull(User.getLogged());
        runJob(BEACON);
        assertNull(scheduler.getPendingJob(0));

        Harness.signUp("Beacon User");
        runJob(BEACON, "AA:BB:CC:00:00:09");
        assertNotNull(scheduler.getPendingJob(0));
        Harness.waitFor("the server to check the user in by the beacon", () -> venueOnServer() == 1);

        // No devices: nothing is sent (an empty report would check the user out) and no job follows.
        scheduler.cancelAll();
        runJob();
        assertNull(scheduler.getPendingJob(0));
        assertEquals(1, venueOnServer());

        // Bluetooth off: no scan.
        shadowOf(adapter).setEnabled(false);
        startJob();
        assertTrue(scanner.getActiveScans().isEmpty());
        idle(Duration.ofSeconds(11));
        assertNull(scheduler.getPendingJob(0));
    }

    @Test
    public void beaconReceiverStartsAServiceThatScansEachMinuteFifteenTimes() {
        shadowOf(adapter).setEnabled(true);
        Harness.signUp("Service User");
        app.sendBroadcast(new Intent(app, BeaconReceiver.class));
        idle(Duration.ZERO);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BeaconService.class, started).create().startCommand(0, 1);
        Harness.waitFor("the first scan", () -> !scanner().getScanCallbacks().isEmpty());

        // The first scan finds venue 1's beacon; the server checks the user in.
        advertise(BEACON);
        Map<ScanCallback, Long> scans = new LinkedHashMap<>();
        scans.put(scanner().getScanCallbacks().iterator().next(), SystemClock.uptimeMillis());
        idle(Duration.ofSeconds(10));
        Harness.waitFor("the check-in by the beacon", () -> venueOnServer() == 1);

        // Later scans find nothing, and their empty reports check the user out.
        for (int second = 0; second < 20 * 60; second++) {
            for (ScanCallback scan : scanner().getScanCallbacks()) scans.putIfAbsent(scan, SystemClock.uptimeMillis());
            idle(Duration.ofSeconds(1));
        }
        assertEquals(15, scans.size());
        List<Long> starts = new ArrayList<>(scans.values());
        for (int i = 1; i < starts.size(); i++) {
            long gap = starts.get(i) - starts.get(i - 1);
            assertTrue("a scan each minute: " + gap, gap >= 59000 && gap <= 61000);
        }
        Harness.waitFor("the check-out by the empty reports", () -> venueOnServer() == 0);
    }

    /** The system runs the beacon job; the scan sees the given devices and ends after 10 s. */
    private void runJob(String... devices) {
        BeaconJob job = startJob();
        assertEquals(1, scanner().getActiveScans().size());
        advertise(devices);
        idle(Duration.ofSeconds(9));
        assertEquals(1, scanner().getActiveScans().size());
        idle(Duration.ofSeconds(1));
        assertTrue(scanner().getActiveScans().isEmpty());
        assertTrue("the run told the system it is done", shadowOf(job).getIsJobFinished());
    }

    /** The system starts the scheduled job. */
    private static BeaconJob startJob() {
        BeaconJob job = Robolectric.buildService(BeaconJob.class).create().get();
        assertTrue(job.onStartJob(null));
        return job;
    }

    /** Nearby devices advertise to every scan running. */
    private void advertise(String... addresses) {
        for (ScanCallback scan : new ArrayList<>(scanner().getScanCallbacks())) {
            for (String address : addresses) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(adapter.getRemoteDevice(address), null, -60, SystemClock.elapsedRealtimeNanos()));
            }
        }
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The venue the server has the stored user checked in at (0: none). */
    private static long venueOnServer() {
        JSONObject[] answer = new JSONObject[1];
        JalsatraAPI.start(new ResponseHandler() {
            @Override public void onSuccess(JSONObject json) { answer[0] = json; }
            @Override public void onFailure(JSONObject json) { throw new AssertionError("start failed: " + json); }
        });
        Harness.waitFor("the start call", () -> answer[0] != null);
        JSONObject venue = answer[0].optJSONObject("venue");
        return venue == null ? 0 : venue.optLong("id");
    }
}
