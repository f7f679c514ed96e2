/*
 * Unit tests for WEcuCore, run under Robolectric against a local HTTPS CloudApi, check what each
 * call returns and what the server kept in its rooms, customers and devices. setUp starts a fresh
 * server and resets WEcuCore's static licence, session, token and customer, because static fields
 * otherwise carry over from one test to the next. tearDown stops the server.
 */
package com.welmevia.wecucore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.welmevia.wecucore.classes.Customer;
import com.welmevia.wecucore.classes.Source;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cloud.CloudApi;

@RunWith(RobolectricTestRunner.class)
public class WEcuCoreTest {
    /**
     * The same bytes are served by the server and compared with the downloaded file.
     */
    static final byte[] UPDATE = "update".getBytes();

    CloudApi cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudApi(38, UPDATE);
        WEcuCore.mApiUri = cloud.uri();
        // Rooms and recordings are tied to this licence, and mySessions filters on it.
        WEcuCore.mLicense = "1111-2222-3333-4444";
        WEcuCore.mSessionID = "";
        WEcuCore.mToken = "";
        WEcuCore.mCustomer = new Customer();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void camera() throws Exception {
        WEcuCore.setCam("127.0.0.1");
        ServerSocket camera = new ServerSocket(0);
        assertTrue(WEcuCore.isCam(WEcuCore.mCamera.source.address, camera.getLocalPort(), 1000));
        // Once the socket is closed the port refuses connections, so isCam is expected to report
        // false.
        camera.close();
        assertFalse(WEcuCore.isCam(WEcuCore.mCamera.source.address, camera.getLocalPort(), 1000));

        // An empty address is expected to switch the camera source to a raw device connection.
        WEcuCore.setCam("");
        assertEquals(Source.ConnectionType.RawDevice, WEcuCore.mCamera.source.connectionType);
    }

    @Test
    public void openCreatesOrJoinsARoom() {
        assertTrue(WEcuCore.openSession());
        String session = WEcuCore.mSessionID;
        String token = WEcuCore.mToken;
        // With no session id, openSession creates a room on the server that is tagged with the
        // current licence.
        assertEquals(WEcuCore.mLicense, cloud.rooms.get(session).license);

        // With mSessionID set, the second call joins the same room; the server issues a new
        // userToken on each connect, so only the token changes.
        assertTrue(WEcuCore.openSession());
        assertEquals(session, WEcuCore.mSessionID);
        assertNotEquals(token, WEcuCore.mToken);
        assertEquals(1, cloud.rooms.size());

        // The server answers 404 for a room it does not know, which openSession reports as false.
        WEcuCore.mSessionID = "unknown";
        assertFalse(WEcuCore.openSession());

        WEcuCore.mSessionID = "";
        // Only the host name changes here, yet openSession is expected to fail without creating a
        // room.
        WEcuCore.mApiUri = cloud.uri().replace("localhost", "127.0.0.1");
        assertFalse(WEcuCore.openSession());
        assertEquals(1, cloud.rooms.size());
    }

    @Test
    public void closeLeavesTheRoom() {
        // With no open session there is nothing to leave, so closeSession gives false.
        assertFalse(WEcuCore.closeSession());

        WEcuCore.openSession();
        assertTrue(WEcuCore.closeSession());
        assertEquals("", WEcuCore.mSessionID);
        assertEquals("", WEcuCore.mToken);
    }

    @Test
    public void mySessionsAreThisLicencesRooms() {
        WEcuCore.openSession();
        String mine = WEcuCore.mSessionID;
        // Clearing the id makes the next openSession create a new room instead of rejoining the
        // old one.
        WEcuCore.mSessionID = "";
        WEcuCore.mLicense = "5555-6666-7777-8888";
        WEcuCore.openSession();

        // With the first licence back, only the room opened under it should be listed.
        WEcuCore.mLicense = "1111-2222-3333-4444";
        List<String[]> sessions = WEcuCore.mySessions();
        assertEquals(1, sessions.size());
        assertEquals(mine, sessions.get(0)[0]);
    }

    @Test
    public void recordings() {
        // Without a session, startArchive fails because no room exists yet.
        assertFalse(WEcuCore.startArchive());
        WEcuCore.openSession();
        String session = WEcuCore.mSessionID;
        // The server answers 409 to stop when nothing is recording and to delete when no
        // recordings exist.
        assertFalse(WEcuCore.stopArchive(session));
        assertFalse(WEcuCore.deleteArchive(session));

        assertTrue(WEcuCore.startArchive());
        // A second start while already recording gets 409.
        assertFalse(WEcuCore.startArchive());
        List<String[]> recordings = WEcuCore.getArchive();
        assertEquals(1, recordings.size());
        // Index 2 is expected to hold the recording's url, which the server builds from its https
        // uri.
        assertTrue(recordings.get(0)[2].startsWith("https://"));

        assertTrue(WEcuCore.stopArchive(session));
        assertFalse(cloud.rooms.get(session).recording);
        // Delete clears the room's recordings, so the list comes back empty.
        assertTrue(WEcuCore.deleteArchive(session));
        assertTrue(WEcuCore.getArchive().isEmpty());
    }

    @Test
    public void customer() throws Exception {
        Customer customer = WEcuCore.mCustomer;
        // The server's licence check always answers 403, so getCustomer fails and must leave the
        // licence and the customer untouched.
        assertFalse(WEcuCore.getCustomer("9999-9999-9999-9999"));
        assertEquals("1111-2222-3333-4444", WEcuCore.mLicense);
        assertEquals(0L, customer.getCustomerId().longValue());
        assertNull(customer.getCustomerName());

        customer.setCustomerName("Zoë");
        // With the id still 0 and no email, no customer is expected to reach the server.
        assertFalse(WEcuCore.setCustomer());
        assertTrue(cloud.customers.isEmpty());

        customer.setCustomerId(7L);
        customer.setCustomerEmail("ann@example.org");
        assertTrue(WEcuCore.setCustomer());
        // The server stores the request body under the id taken from the path, here
        // /api/customer/7.
        JSONObject stored = cloud.customers.get("7");
        assertEquals("Zoë", stored.getString("customerName"));
        assertEquals("ann@example.org", stored.getString("customerEmail"));
    }

    @Test
    public void pushToken() throws Exception {
        assertTrue(WEcuCore.saveNotificationToken("token-1"));
        JSONObject device = cloud.devices.get(0);
        assertEquals("token-1", device.getString("token"));
        // Robolectric's device model and API level 35 are sent along with the token.
        assertEquals("Robolectric", device.getString("model"));
        assertTrue(device.getString("version").endsWith(", API: 35"));

        WEcuCore.mLicense = "";
        // An empty licence makes saveNotificationToken fail without registering a device.
        assertFalse(WEcuCore.saveNotificationToken("token-2"));
        assertEquals(1, cloud.devices.size());
    }

    @Test
    public void update() throws Exception {
        // The server's version 38 is newer than the one WEcuCore sends, so the URL of update.apk
        // comes back; trim() allows for surrounding whitespace.
        assertEquals(cloud.uri() + "/update.apk", WEcuCore.getUpdateUrl().trim());

        // At version 37 the server answers 404, which shows that the version sent is 37 or higher,
        // so getUpdateUrl gives null.
        CloudApi same = new CloudApi(37, UPDATE);
        WEcuCore.mApiUri = same.uri();
        assertNull(WEcuCore.getUpdateUrl());
        same.stop();
    }

    @Test
    public void downloadInstallsTheUpdate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();

        new WEcuCore.Download(activity).execute(cloud.uri() + "/update.apk").get();
        // Lets work posted to the main looper run before the started activity is checked.
        ShadowLooper.idleMainLooper();

        // The file is saved under a fixed name in Downloads, whatever the file name in the URL is.
        assertArrayEquals(UPDATE, Files.readAllBytes(new File(downloads, "wecyou-release.apk").toPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        // The intent points at a content URI for the file, not at a file path.
        assertEquals("content://com.welmevia.wecu.fileprovider/download/wecyou-release.apk", intent.getData().toString());

        // A missing file gets 404, and no install activity is expected to start.
        new WEcuCore.Download(activity).execute(cloud.uri() + "/missing.apk").get();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
