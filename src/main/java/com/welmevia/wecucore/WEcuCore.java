/*
 * Wraps a cloud REST API and a local camera probe behind static, blocking helpers that share
 * process-wide session, license and customer state. Each public helper starts a private AsyncTask
 * and waits on its result with get(), so the caller is blocked until the request finishes. Each
 * task runs initSSL, either itself or through its request method, before it builds a request,
 * because every request installs the SSL context and hostname verifier as process-wide
 * HttpsURLConnection defaults. openSession has to succeed before the archive helpers that use
 * mSessionID, since create and join are the only code that fills it. The public Download task
 * fetches a package into the Downloads directory and then launches the installer.
 */
package com.welmevia.wecucore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.welmevia.wecucore.classes.Camera;
import com.welmevia.wecucore.classes.Customer;
import com.welmevia.wecucore.classes.Settings;
import com.welmevia.wecucore.classes.Source;
import com.welmevia.wecucore.classes.TcpIpReader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is static, so all callers in the process share one license, one session and one
 * customer.
 */
public class WEcuCore {
    /**
     * Base URL that every endpoint path below is appended to.
     */
    public static String mApiUri = "https://cloud.example/api";

    /**
     * Filled by customer() on a successful license lookup; saveCustomer and saveToken read its id
     * and fields.
     */
    public static Customer mCustomer = new Customer();
    /**
     * Appears in most URL paths and request bodies; customer() replaces it only when the lookup
     * returns HTTP 200.
     */
    public static String mLicense = "0000-0000-0000-0000";
    public static String mApiKey = "";
    /**
     * An empty string means no session, which makes OpenSession create a room rather than join
     * one; disconnect resets it to empty.
     */
    public static String mSessionID = "";
    public static String mToken = "";

    /**
     * Default camera built when the class loads, with a raw TCP source; setCam later changes its
     * source connection type and address, and its name is sent by startArchiving and disconnect.
     */
    public static Camera mCamera =
            new Camera("auto", Build.DEVICE, new Source(Source.ConnectionType.RawTcpIp, "192.168.43.10", 5001));

    /**
     * Rebuilt by every initSSL call; the request methods read both when they install the HTTPS
     * defaults.
     */
    public static SSLContext sc;
    public static HostnameVerifier hv;
    /**
     * The platform verifier is captured at class load, before any hv is installed as the default,
     * so hv can delegate to it without calling itself.
     */
    private static final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public static Settings mSettings;

    /**
     * Stores the value as given, with no check; a later successful customer() lookup overwrites
     * it.
     */
    public static void setLicense(String license) {
        mLicense = license;
    }

    public static String mNetwork;
    /**
     * When non-null, create() sends it as the "phone" field of the new room.
     */
    public static String mGuest;

    /**
     * Builds a TLS context with the default key and trust managers, plus a verifier that first
     * requires the URL host to match the session's peer host.
     */
    public static void initSSL() {
        try {
            // default trust managers: server certificates are validated
            sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());

            hv = new HostnameVerifier() {
                @Override
                public boolean verify(String urlHostName, SSLSession session) {
                    // When getPeerHost() returns null, equalsIgnoreCase yields false, so the
                    // connection is rejected.
                    if (!urlHostName.equalsIgnoreCase(session.getPeerHost())) {
                        System.out.println("Warning: URL host '" + urlHostName + "' is different to SSLSession host '" + session.getPeerHost() + "'.");
                        return false;
                    }
                    // Only a matching host reaches the platform verifier, which makes the final
                    // decision.
                    return defaultVerifier.verify(urlHostName, session);
                }
            };

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until IsCam finishes; any exception from the task or from unboxing the result gives
     * false.
     */
    public static boolean isCam(String host, int port, int timeout) {
        try {
            return (boolean) new IsCam().execute(host, port, timeout).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setCam(String ip) {
        // A null or empty ip switches to RawDevice; either way the address is overwritten, so it
        // can end up null or empty.
        mCamera.source.connectionType = (ip != null && !ip.isEmpty()) ? Source.ConnectionType.RawTcpIp : Source.ConnectionType.RawDevice;
        mCamera.source.address = ip;
    }

    /**
     * Blocks on OpenSession; true only when create or join got HTTP 200.
     */
    public static boolean openSession() {
        try {
            return (boolean) new OpenSession().execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false at once when no session is open, without sending a request.
     */
    public static boolean closeSession() {
        try {
            return (boolean) new CloseSession().execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On success this replaces mLicense and the customer fields; on any failure both keep their
     * old values.
     */
    public static boolean getCustomer(String license) {
        try {
            return (boolean) new CustomerInfo().execute(license).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the current mCustomer fields; returns false when the customer id is 0.
     */
    public static boolean setCustomer() {
        try {
            return (boolean) new CustomerSave().execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Blocks on NotificationToken; false when the license is empty, the request fails or the
     * status is not 200.
     */
    public static boolean saveNotificationToken(String token) {
        try {
            return (boolean) new NotificationToken().execute(token).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts from an empty list so that every failure path returns an empty list rather than null.
     */
    public static List<String[]> mySessions() {
        List<String[]> vals = new ArrayList<>();
        try {
            // On failure the task returns Boolean false, the cast to List throws
            // ClassCastException, and the catch leaves vals as the empty list.
            vals = (List<String[]>) new MySessions().execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vals;
    }

    /**
     * Starts archiving for the current mSessionID; it needs an open session.
     */
    public static boolean startArchive() {
        try {
            return (boolean) new StartArchive().execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes an explicit session id rather than mSessionID, so it also works on sessions listed by
     * mySessions.
     */
    public static boolean stopArchive(String sessionId) {
        try {
            return (boolean) new StopArchive().execute(sessionId).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the explicit session id in the same way as stopArchive.
     */
    public static boolean deleteArchive(String sessionId) {
        try {
            return (boolean) new DeleteArchive().execute(sessionId).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns one {id, name, url} array per archive, or an empty list on any failure, just as
     * mySessions does.
     */
    public static List<String[]> getArchive() {
        List<String[]> vals = new ArrayList<>();
        try {
            vals = (List<String[]>) new GetArchive().execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vals;
    }

    /**
     * Returns null when the request fails or the status is not 200; otherwise the raw response
     * body.
     */
    public static String getUpdateUrl() {
        String url = null;
        try {
            url = (String) new Upgrade().execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * GETs the archive list for the current session and license and turns each JSON object into a
     * three-element string array.
     */
    private static List<String[]> getArchiving() throws Exception {
        BufferedReader rd = null;

        List<String[]> vals = new ArrayList<>();

        URL url = new URL(mApiUri + "/room/" + mSessionID + "/" + mLicense + "/archive");

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        try {
            con.setDoInput(true);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");

            // These setters change the defaults for the whole process, not just this connection.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            con.connect();


            // HttpURLConnection throws an IOException here for error statuses, so those show up as
            // exceptions in the calling task.
            rd  = new BufferedReader(new InputStreamReader(con.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;

            // Each line gets a trailing newline, so the parsed text is the body with
            // newline-terminated lines.
            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }

            rd.close();

            // The body must be a JSON array; an object or empty body throws a JSONException, which
            // the task turns into false.
            JSONArray array = new JSONArray(sb.toString());

            for (int i = 0; i < array.length(); i++) {
                JSONObject archiving = array.getJSONObject(i);

                // A missing "id", "name" or "url" key throws, so one bad element makes the whole
                // call fail.
                vals.add(new String[] {archiving.getString("id"), archiving.getString("name"), archiving.getString("url")});
            }


            return vals;
        } finally {
            con.disconnect();
        }
    }

    /**
     * POSTs to the current session's archive start path with the camera name and license; only an
     * HTTP 200 gives true.
     */
    private static boolean startArchiving() throws Exception {
        BufferedReader rd = null;

        URL url = new URL(mApiUri + "/room/" + mSessionID + "/archive/start");

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        try {
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            // The body is written after connect(); the output stream can still be opened because
            // the request has not been sent yet.
            con.connect();

            JSONObject json = new JSONObject();
                json.put("user", mCamera.name);
                json.put("license", mLicense);

            // writeBytes keeps only the low byte of each char, so this body is sent correctly only
            // when its text is ASCII.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(json.toString());
                wr.flush();
                wr.close();

            // The body is read and thrown away; only the status code below decides the result.
            rd  = new BufferedReader(new InputStreamReader(con.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }

            rd.close();

            // Error statuses have already thrown in getInputStream, so this check mainly turns
            // non-200 success codes, such as 201, into false.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            return true;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Same request shape as getArchiving, but the path ends in archive/stop and the given id is
     * used instead of mSessionID.
     */
    private static boolean stopArchiving(String sessionId) throws Exception {
        BufferedReader rd = null;

        URL url = new URL(mApiUri + "/room/" + sessionId + "/" + mLicense + "/archive/stop");

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        try {
            con.setDoInput(true);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            con.connect();


            rd  = new BufferedReader(new InputStreamReader(con.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }

            rd.close();

            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            return true;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Same request shape as stopArchiving; only the final path segment, archive/delete, differs.
     */
    private static boolean deleteArchiving(String sessionId) throws Exception {
        BufferedReader rd = null;

        URL url = new URL(mApiUri + "/room/" + sessionId + "/" + mLicense + "/archive/delete");

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        try {
            con.setDoInput(true);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            con.connect();


            rd  = new BufferedReader(new InputStreamReader(con.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }

            rd.close();

            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            return true;
        } finally {
            con.disconnect();
        }
    }

   /**
    * Creates a room by POSTing the device name and license, then takes the API key, session id and
    * user token from the reply.
    */
   private static boolean create() throws Exception {
       BufferedReader rd = null;

       URL url = new URL(mApiUri + "/room");

       HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

       try {
           con.setDoOutput(true);
           con.setDoInput(true);
           con.setRequestMethod("POST");
           con.setRequestProperty("Content-Type", "application/json");

           HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
           HttpsURLConnection.setDefaultHostnameVerifier(hv);

           con.connect();

           JSONObject json = new JSONObject();
               json.put("user", Build.DEVICE);
               json.put("license", mLicense);

           // The phone field is sent only when a guest value has been set.
           if (mGuest != null) {
               json.put("phone", mGuest);
           }

           DataOutputStream wr = new DataOutputStream(con.getOutputStream());
               wr.writeBytes(json.toString());
               wr.flush();
               wr.close();

           rd  = new BufferedReader(new InputStreamReader(con.getInputStream()));

           StringBuilder sb = new StringBuilder();
           String line = null;

           while ((line = rd.readLine()) != null) {
               sb.append(line + "\n");
           }

           rd.close();

           JSONObject  o = new JSONObject(sb.toString());

           // The key must be numeric in the JSON; for example 46123 is stored as the string
           // "46123".
           mApiKey = o.getInt("apiKey") + "";
           mSessionID = o.getString("sessionId");
           mToken = o.getString("userToken");

           // The three fields are stored before this check, so a non-200 success reply still
           // updates the session state while returning false.
           if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
               return false;
           }

           return true;
       } finally {
           con.disconnect();
       }
    }

   /**
    * PUTs the device name and license to the current session's connect path; the reply has the
    * same shape as create's and replaces all three session fields.
    */
   private static boolean join() throws Exception {
        BufferedReader rd = null;

        URL url = new URL(mApiUri + "/room/" + mSessionID + "/connect");

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        try {
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("PUT");
            con.setRequestProperty("Content-Type", "application/json");

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            con.connect();

            JSONObject json = new JSONObject();
                json.put("user", Build.DEVICE);
                json.put("license", mLicense);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(json.toString());
                wr.flush();
                wr.close();

            rd  = new BufferedReader(new InputStreamReader(con.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }

            rd.close();

            JSONObject  o = new JSONObject(sb.toString());

            mApiKey = o.getInt("apiKey") + "";
            mSessionID = o.getString("sessionId");
            mToken = o.getString("userToken");

            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            return true;
            } finally {
            con.disconnect();
        }
    }

    /**
     * Sends the camera name to the session's disconnect path and clears the local session id and
     * token.
     */
    private static boolean disconnect() throws Exception{

        URL url = new URL(mApiUri + "/room/" + mSessionID + "/disconnect");

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        try {
            con.setDoOutput(true);
            con.setRequestMethod("PUT");
            con.setRequestProperty("Content-Type", "application/json");

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            con.connect();

            JSONObject json = new JSONObject();
                // This body uses the key "userName" with the camera name, while create and join
                // send "user" with the device name.
                json.put("userName", mCamera.name);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(json.toString());
                wr.flush();
                wr.close();

            // The local session is cleared before the status is read, so even a rejected
            // disconnect leaves mSessionID empty; if writing the body throws, both fields are left
            // as they were.
            mSessionID = "";
            mToken = "";

            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            return true;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Looks up the organization for a license; only on HTTP 200 does it adopt the license and copy
     * the id, name and email into mCustomer.
     */
    private static boolean customer(String license) throws Exception {
        BufferedReader rd = null;

        URL url = new URL(mApiUri + "/organization/license/" + license);

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        try {
            con.setDoInput(true);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            con.connect();

            rd  = new BufferedReader(new InputStreamReader(con.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }

            rd.close();

            // Nothing is changed unless the status is 200, so a failed lookup leaves the previous
            // license and customer in place.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                mLicense = license;

                JSONObject  o = new JSONObject(sb.toString());
                mCustomer.setCustomerId(o.getLong("customerId"));
                mCustomer.setCustomerName(o.getString("customerName"));
                mCustomer.setCustomerEmail(o.getString("customerEmail"));

                return true;
            }
            return false;
        } finally {
            con.disconnect();
        }
    }

    /**
     * PUTs the current customer's id, name and email to the customer path keyed by that id; true
     * only on HTTP 200.
     */
    private static boolean saveCustomer() throws Exception {

        URL url = new URL(mApiUri + "/customer/" + mCustomer.getCustomerId());

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        try {
            // Called again even though CustomerSave has already run it, so sc and hv are rebuilt
            // before being installed.
            initSSL();

            con.setDoOutput(true);
            con.setRequestMethod("PUT");
            con.setRequestProperty("Content-Type", "application/json");

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            con.connect();

            JSONObject json = new JSONObject();
                json.put("customerId", mCustomer.getCustomerId());
                json.put("customerName", mCustomer.getCustomerName());
                json.put("customerEmail", mCustomer.getCustomerEmail());

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                // The body is encoded as UTF-8 here, unlike the other requests, so non-ASCII names
                // and emails reach the server intact.
                wr.write(json.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            return true;
        } finally {
            con.disconnect();
        }
    }

    /**
     * POSTs the device name and license and returns one {roomSession, roomOwner, roomCreatedAt}
     * array per session in the reply.
     */
    private static List<String[]> sessions() throws Exception {
        BufferedReader rd = null;

        List<String[]> vals = new ArrayList<>();

        URL url = new URL(mApiUri + "/room/sessions");

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        try {
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            con.connect();

            JSONObject json = new JSONObject();
                json.put("user", Build.DEVICE);
                json.put("license", mLicense);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(json.toString());
                wr.flush();
                wr.close();


            rd  = new BufferedReader(new InputStreamReader(con.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }

            rd.close();

            JSONArray array = new JSONArray(sb.toString());

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                // The array order is fixed, so callers index session id, owner and creation time
                // as 0, 1 and 2.
                vals.add(new String[] {obj.getString("roomSession"), obj.getString("roomOwner"), obj.getString("roomCreatedAt")});
            }

            return vals;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Expects params in the order host (String), port (Integer), timeout (Integer), matching
     * isCam's call.
     */
    private static class IsCam extends AsyncTask {
        protected Object doInBackground(Object... params) {
            try {
                Socket socket = TcpIpReader.getConnection(params[0].toString(), (Integer) params[1], (Integer) params[2]);
                // A returned socket is closed at once; the probe only checks that a connection can
                // be made.
                if(socket != null) {
                    socket.close();
                    return true;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Creates a room when no session id is held and otherwise joins the held one, so a leftover id
     * causes a join, not a new room.
     */
    private static class OpenSession extends AsyncTask {
        protected Object doInBackground(Object... params) {
            initSSL();
            try {
                if(mSessionID.isEmpty()) {
                    return create();
                }

                return join();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }

    }

    /**
     * Needs an existing session id; without one it returns false and sends nothing.
     */
    private static class CloseSession extends AsyncTask {
        protected Object doInBackground(Object... params) {
            if(mSessionID.isEmpty()) {
                return false;
            }

            initSSL();
            try {
                return disconnect();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Skips the request and returns false when no license is passed.
     */
    private static class CustomerInfo extends AsyncTask {
        protected Object doInBackground(Object... params) {
            if(params[0] != null && params[0] != "") {
                initSSL();
                try {
                    return customer(params[0].toString());
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * A customer id of 0 is taken to mean there is no customer to save, so no request is made.
     */
    private static class CustomerSave extends AsyncTask {
        protected Object doInBackground(Object... params) {
            if(mCustomer.getCustomerId() == 0L) {
                return false;
            }

            initSSL();

            try {
                return saveCustomer();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }


    /**
     * Does not call initSSL itself; saveToken does that after its license check.
     */
    private static class NotificationToken extends AsyncTask {
        protected Object doInBackground(Object... params) {

            try {
                return saveToken(params[0].toString());
            } catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Registers this device for push messages with its name, license, token, model, OS description
     * and customer id.
     */
    private static boolean saveToken(String token) throws Exception {
        // An empty license returns false before any SSL setup or network access.
        if(mLicense.isEmpty()) {
            return false;
        }

        initSSL();

        URL url = new URL(mApiUri + "/device");

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        try {
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            con.connect();

            JSONObject json = new JSONObject();
                json.put("name", Build.DEVICE);
                json.put("license", mLicense);
                json.put("type", "push");
                json.put("token", token);
                // Built by getDeviceModel and getVersion; for example "Samsung SM-G960F" and "Oreo
                // v8.1, API: 27".
                json.put("model", getDeviceModel());
                json.put("version", getVersion());
                json.put("customerId", mCustomer.getCustomerId());

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(json.toString());
                wr.flush();
                wr.close();

            return (con.getResponseCode() == HttpURLConnection.HTTP_OK ? true : false);
        } finally {
            con.disconnect();
        }
    }

    /**
     * On failure this returns Boolean false, which mySessions' cast turns into its empty-list
     * fallback.
     */
    private static class MySessions extends AsyncTask {
        protected Object doInBackground(Object... params) {

            initSSL();

            try {
                return sessions();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Returns startArchiving's result, or false if it throws.
     */
    private static class StartArchive extends AsyncTask {
        protected Object doInBackground(Object... params) {

            initSSL();

            try {
                return startArchiving();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }


    /**
     * params[0] is the session id; a missing argument throws inside the try and yields false.
     */
    private static class StopArchive extends AsyncTask {
        protected Object doInBackground(Object... params) {

            initSSL();

            try {
                return stopArchiving(params[0].toString());
            } catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private static class DeleteArchive extends AsyncTask {
        protected Object doInBackground(Object... params) {

            initSSL();

            try {
                return deleteArchiving(params[0].toString());
            } catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * The Boolean false returned on failure is turned into an empty list by getArchive's cast.
     */
    private static class GetArchive extends AsyncTask {
        protected Object doInBackground(Object... params) {

            initSSL();

            try {
                return getArchiving();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Avoids repeating the maker's name: model "Pixel 3" with maker "Google" gives "Google Pixel
     * 3", while a model that already starts with the maker is capitalized and returned alone.
     */
    private static String getDeviceModel() {
        String manu = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manu)) {
            return capitalizePhrase(model);
        } else {
            return capitalizePhrase(manu) + " " + model;
        }
    }

    /**
     * Capitalizes the first letter after the start or after whitespace; null and empty input are
     * returned unchanged.
     */
    private static String capitalizePhrase(String phrase) {
        if (phrase == null || phrase.length() == 0) {
            return phrase;
        }

        StringBuilder phraseBuilder = new StringBuilder();
        char[] arr = phrase.toCharArray();
        boolean capitalizeNext = true;
        for (char c : arr) {
            // The && binds tighter than ||, so every whitespace char takes this branch and sets
            // capitalizeNext to true, while a letter takes it only when capitalizeNext is set;
            // digits and punctuation never clear the flag, so "1plus" becomes "1Plus".
            if (capitalizeNext && Character.isLetter(c) || Character.isWhitespace(c)) {
                c = Character.toUpperCase(c);
                capitalizeNext = Character.isWhitespace(c);
            }
            phraseBuilder.append(c);
        }

        return phraseBuilder.toString();
    }

    /**
     * Describes the OS as a code name, the numeric release and the SDK level.
     */
    private static String getVersion() {
        // The regex keeps the first "digits.digits" group: "8.1.0" gives 8.1, and a plain "10" has
        // no match, is left unchanged and parses as 10.0.
        double release = Double.parseDouble(Build.VERSION.RELEASE.replaceAll("(\\d+[.]\\d+)(.*)", "$1"));
        String codeName = "Unsupported"; //outside defined versions
        // The branches are checked in order, so each later test only needs an upper bound; a
        // release of 9 or higher keeps "Unsupported".
        if (release >= 4.1 && release < 4.4) codeName = "Jelly Bean";
        else if (release >= 4.4 && release < 5) codeName = "Kit Kat";
        else if (release < 6)                codeName = "Lollipop";
        else if (release < 7)                codeName = "Marshmallow";
        else if (release < 8)                codeName = "Nougat";
        else if (release < 9)                codeName = "Oreo";
        // For release 8.1 this gives "Oreo v8.1, API: " followed by Build.VERSION.SDK_INT.
        return codeName + " v" + release + ", API: " + Build.VERSION.SDK_INT;
    }

    /**
     * Streams an HTTPS resource into the given file in 4096-byte chunks and reports true only for
     * HTTP 200.
     */
    private static boolean download(String url, File file) throws Exception {
        initSSL();

        URL u = new URL(url);

        HttpsURLConnection con = (HttpsURLConnection) u.openConnection();

        try {
            con.setDoInput(true);
            con.setRequestMethod("GET");

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            con.connect();


            byte[] buffer = new byte[4096];
            int bytesRead = -1;

            // The file is created or truncated before any data arrives, so a failed download can
            // leave a partial or empty file behind.
            FileOutputStream outStream = new FileOutputStream(file);
            try {
                InputStream inputStream = con.getInputStream();

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, bytesRead);

                }

                inputStream.close();
            } finally {
                // The file stream is closed in its own finally block, so it is released even when
                // reading throws.
                outStream.close();
            }

            // The status is checked only after the body has been copied, so the file is written
            // before the result is known.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            return true;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Shows a spinner dialog, downloads the URL passed to execute() into the Downloads directory,
     * and starts the installer if that succeeds.
     */
    public static class Download extends AsyncTask {

        /**
         * Held for the dialog, for the FileProvider lookup and for starting the install activity.
         */
        final Activity  activity;
        protected ProgressDialog dialog;

        public Download(Activity a) {
            activity = a;
        }

        /**
         * AsyncTask runs this on the UI thread before doInBackground, which is why the dialog is
         * created here.
         */
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(activity);
            dialog.setMessage("download updates ... please wait");
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
        }

        protected Object doInBackground(Object... params) {
            initSSL();

            try {
                // install() rebuilds this same path, so the folder and file name must stay the
                // same in both places.
                File downloadsDirectory = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
                File file = new File(downloadsDirectory, "wecyou-release.apk");

                return download(params[0].toString(), file);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Runs on the UI thread once doInBackground returns, whether or not the download
         * succeeded.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            dialog.dismiss();

            // doInBackground always returns a Boolean, so the unboxing cast cannot fail; false
            // leaves the dialog closed and nothing installed.
            if ((boolean) o) {
                install();
            }
        }


        /**
         * Starts the system installer for the downloaded file, with an API-dependent way of
         * passing the file.
         */
        public void install() {
            File downloadsDirectory = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadsDirectory, "wecyou-release.apk");

            Intent intent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // getUriForFile throws IllegalArgumentException unless this authority matches a
                // provider declared in the manifest that covers the Downloads path.
                Uri  contentUri = FileProvider.getUriForFile(activity, "com.welmevia.wecu.fileprovider", file);

                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(contentUri);
                // setFlags replaces all flags, leaving only the read grant the installer needs to
                // open the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Older releases accept a plain file URI together with the package-archive MIME
                // type.
                Uri  uri = Uri.fromFile(file);

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            activity.startActivity(intent);
        }
    }

    /**
     * Returns null on failure, unlike the other tasks, because getUpdateUrl casts the result to
     * String.
     */
    private static class Upgrade extends AsyncTask {
        protected Object doInBackground(Object... params) {

            initSSL();

            try {
                return update();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * GETs the update endpoint and returns the raw body as text, or null when the status is not
     * 200.
     */
    private static String update() throws Exception{
        BufferedReader rd = null;

        initSSL();

        URL url = new URL(mApiUri + "/device/update/37");

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        try {
            con.setDoInput(true);
            con.setRequestMethod("GET");

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            con.connect();

           rd  = new BufferedReader(new InputStreamReader(con.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }

            rd.close();

            // As with the other requests, error statuses usually throw before this point; this
            // check catches other non-200 codes.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // The returned text ends with a newline, because the read loop adds one after every
            // line.
            return sb.toString();
        } finally {
            con.disconnect();
        }
    }
}
