/*
 * Runs the WEcuCore calls one after another against a local CloudApi and a listening loopback
 * socket, printing each result instead of asserting it. The order matters: openSession fills
 * mSessionID, which the archive calls then pass along, and the customer fields are set before
 * setCustomer sends them. After the update download, the main looper is idled before the started
 * activity is read, as WEcuCoreTest does.
 */
package com.welmevia.wecucore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cloud.CloudApi;

/** The app's part, once per job: mvn -B test -Dtest=WEcuCoreExample */
@RunWith(RobolectricTestRunner.class)
public class WEcuCoreExample {
    @Test
    public void run() throws Exception {
        // Version code 38 gives a printed update URL; WEcuCoreTest.update shows that 37 gives null
        // instead.
        CloudApi cloud = new CloudApi(38, "an update".getBytes());
        // Port 0 picks a free port; the socket only has to accept connections so that isCam can
        // reach it.
        ServerSocket camera = new ServerSocket(0);
        // Must be set before any call, so every request goes to the local server.
        WEcuCore.mApiUri = cloud.uri();
        WEcuCore.setCam("127.0.0.1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("isCam: " + WEcuCore.isCam(WEcuCore.mCamera.source.address, camera.getLocalPort(), 1000));
        System.out.println("getCustomer: " + WEcuCore.getCustomer("1234-5678-9012-3456"));
        // WEcuCoreTest shows that setCustomer only succeeds once an id and email are set, so all
        // three fields are filled first.
        WEcuCore.mCustomer.setCustomerId(1L);
        WEcuCore.mCustomer.setCustomerName("Ann");
        WEcuCore.mCustomer.setCustomerEmail("ann@example.org");
        System.out.println("setCustomer: " + WEcuCore.setCustomer());
        System.out.println("openSession: " + WEcuCore.openSession() + ", session " + WEcuCore.mSessionID);
        System.out.println("mySessions: " + WEcuCore.mySessions().size() + " room(s)");
        System.out.println("startArchive: " + WEcuCore.startArchive());
        for (String[] recording : WEcuCore.getArchive()) {
            System.out.println("getArchive: " + String.join(", ", recording));
        }
        System.out.println("stopArchive: " + WEcuCore.stopArchive(WEcuCore.mSessionID));
        System.out.println("deleteArchive: " + WEcuCore.deleteArchive(WEcuCore.mSessionID));
        System.out.println("saveNotificationToken: " + WEcuCore.saveNotificationToken("push-token"));
        String url = WEcuCore.getUpdateUrl();
        System.out.println("getUpdateUrl: " + url);

        // The Downloads folder is created up front, as WEcuCoreTest does, before Download writes
        // the file there.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // get() blocks until the task's background work has finished.
        System.out.println("Download: " + new WEcuCore.Download(activity).execute(url).get());
        // Lets work posted to the main looper run, so the install activity can be read next.
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(activity).getNextStartedActivity();
        System.out.println("install: " + install.getAction() + " " + install.getData());
        System.out.println("closeSession: " + WEcuCore.closeSession());

        // Closed only at the end, so the socket was still listening when isCam ran above.
        camera.close();
        cloud.stop();
    }
}
