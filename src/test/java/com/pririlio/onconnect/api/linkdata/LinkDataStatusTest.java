/*
 * Checks that each LinkData call turns the service's answer into a single listener callback, by
 * running it against a local HttpServer whose body is whatever answer holds. assertEveryCall
 * builds eleven calls, each with a listener proxy that records 200 for onRequestSuccess or else
 * the first argument as an int. It then runs them one at a time, waiting until the listener has
 * spoken or five seconds pass. Two further tests post a measure whose date has a time of day and
 * parse an account answer lacking id and request key.
 */
package com.pririlio.onconnect.api.linkdata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.linkdata.activity.DeleteActivityAsyncTask;
import com.pririlio.onconnect.api.linkdata.activity.GetActivityAsyncTask;
import com.pririlio.onconnect.api.linkdata.activity.GetAllActivitiesAsyncTask;
import com.pririlio.onconnect.api.linkdata.activity.SendActivityAsyncTask;
import com.pririlio.onconnect.api.linkdata.devices.GetDeviceUserAsyncTask;
import com.pririlio.onconnect.api.linkdata.devices.PutCreateDeviceAsyncTask;
import com.pririlio.onconnect.api.linkdata.measures.GetUserMeasuresAsyncTask;
import com.pririlio.onconnect.api.linkdata.measures.GetUserProfileAsyncTask;
import com.pririlio.onconnect.api.linkdata.measures.PostUserMeasuresAsyncTask;
import com.pririlio.onconnect.api.linkdata.reference.GetReferenceFirmwaresAsyncTask;
import com.pririlio.onconnect.api.linkdata.shares.PutShareAsyncTask;
import com.pririlio.onconnect.api.utils.WebServiceUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How every LinkData call reports the service's STATUSCODE to its listener: 200 success (shown
 * as 200 here), 401 -> 0, 400 -> 1, 500 -> 2, 503 -> 3, another code -> -1, no XML -> 5.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkDataStatusTest {

    /**
     * A call that takes the handler for its listener proxy and may throw a checked exception,
     * which Runnable or Consumer would not allow.
     */
    private interface Call {
        void run(InvocationHandler listener) throws Exception;
    }

    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile byte[] answer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below to build the server
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The request body is read in full before answering; the HTTP status is always 200, so
        // only the STATUSCODE inside the body differs between tests.
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        // The property is set before initConfig(0) runs and carries the port chosen above.
        System.setProperty("onconnect.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        OnConnectAPI.initConfig(0);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once; a test that already stopped it stops it again here.
        server.stop(0);
    }

    @Test
    public void status200IsSuccess() throws Exception {
        assertEveryCall("<LINKDATA><STATUSCODE>200</STATUSCODE></LINKDATA>", 200);
    }

    @Test
    public void status401AsksForANewRequestKey() throws Exception {
        assertEveryCall("<LINKDATA><STATUSCODE>401</STATUSCODE></LINKDATA>", 0);
    }

    @Test
    public void status400IsABadRequest() throws Exception {
        assertEveryCall("<LINKDATA><STATUSCODE>400</STATUSCODE></LINKDATA>", 1);
    }

    @Test
    public void status500And503AreServerErrors() throws Exception {
        assertEveryCall("<LINKDATA><STATUSCODE>500</STATUSCODE></LINKDATA>", 2);
        // An XML declaration before the root element must not change the code reported.
        assertEveryCall("<?xml version=\"1.0\"?><LINKDATA><STATUSCODE>503</STATUSCODE></LINKDATA>", 3);
    }

    @Test
    public void otherStatusIsUnknown() throws Exception {
        assertEveryCall("<LINKDATA><STATUSCODE>404</STATUSCODE></LINKDATA>", -1);
    }

    @Test
    public void noXmlOrNoAnswerIsAParseError() throws Exception {
        // A body that is not XML gives 5.
        assertEveryCall("502 Bad Gateway", 5);
        // With the server stopped the call gets no answer at all, which also gives 5; the empty
        // body is never served.
        server.stop(0);
        assertEveryCall("", 5);
    }

    @Test
    public void measureDatedWithATimeIsPosted() throws Exception {
        answer = "<LINKDATA><STATUSCODE>200</STATUSCODE></LINKDATA>".getBytes(StandardCharsets.UTF_8);
        GUser user = new GUser();
        user.setLdid("100001");
        user.setRequestKey("key");
        List<Integer> told = new ArrayList<>();
        // The date here includes a time of day, while assertEveryCall posts a date alone.
        LinkData.postUserMeasure(user, "181", "72500", "2024-03-02 08:15:00",
                listener(PostUserMeasuresAsyncTask.IPostUserMeasuresListener.class, (proxy, method, args) -> {
                    // onRequestSuccess carries no code, so it is written down as 200; every other
                    // callback must carry an Integer as its first argument.
                    told.add(method.getName().equals("onRequestSuccess") ? 200 : (Integer) args[0]);
                    return null;
                }));
        waitFor(told);
        assertEquals(List.of(200), told);
    }

    @Test
    public void accountAnswerWithoutIdOrRequestKeyIsAnError() throws Exception {
        // The JSON holds names but neither an id nor a request key, and the listener must hear an
        // error, not success.
        answer = "{\"firstname\":\"Ann\",\"lastname\":\"Lee\"}".getBytes(StandardCharsets.UTF_8);
        List<String> told = new ArrayList<>();
        WebServiceUtils.getUserInformation(RuntimeEnvironment.getApplication(), "token",
                new AuthentificationAsyncTask.IAuthentListener() {
                    @Override
                    public void onRequestError(String errorMessage) {
                        told.add("error");
                    }

                    @Override
                    public void onRequestSuccess(GUser user) {
                        told.add("success");
                    }
                });
        waitFor(told);
        assertEquals(List.of("error"), told);
    }

    /**
     * Polls for up to five seconds of real time: the answer arrives over a real socket, so the
     * test thread sleeps 5 ms per turn while each turn also advances the main looper 10 ms to run
     * what is posted to it. It returns quietly on timeout, leaving the assertion that follows to
     * catch an empty list.
     */
    private static void waitFor(List<?> told) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (told.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** Each LinkData call, answered this body, tells its listener this code once. */
    private void assertEveryCall(String body, int expected) throws Exception {
        answer = body.getBytes(StandardCharsets.UTF_8);
        GUser user = new GUser();
        user.setLdid("100001");
        user.setRequestKey("key");
        // LinkedHashMap keeps insertion order, so calls run, and fail, in the order listed here.
        Map<String, Call> calls = new LinkedHashMap<>();
        calls.put("getUserMeasures", l -> LinkData.getUserMeasures(user, 1,
                listener(GetUserMeasuresAsyncTask.IGetUserMeasuresListener.class, l)));
        calls.put("getUserProfil", l -> LinkData.getUserProfil(user,
                listener(GetUserProfileAsyncTask.IGetUserProfileListener.class, l)));
        calls.put("postUserMeasure", l -> LinkData.postUserMeasure(user, "181", "72500", "2024-03-02",
                listener(PostUserMeasuresAsyncTask.IPostUserMeasuresListener.class, l)));
        calls.put("getAllActivities", l -> LinkData.getAllActivities(RuntimeEnvironment.getApplication(), user,
                listener(GetAllActivitiesAsyncTask.IGetAllActivitiesListener.class, l)));
        calls.put("getActivity", l -> LinkData.getActivity("5001", user,
                listener(GetActivityAsyncTask.IGetActivityListener.class, l)));
        calls.put("deleteActivity", l -> LinkData.deleteActivity("5001", user,
                listener(DeleteActivityAsyncTask.IDeleteActivityListener.class, l)));
        calls.put("putShare", l -> LinkData.putShare("5001", user, listener(PutShareAsyncTask.IPutShareListener.class, l)));
        // The activity given to sendActivity has a name and the current time as its date.
        GActivity activity = new GActivity();
        activity.getActivityheader().setName("Run");
        activity.getActivityheader().setDate(new Date());
        calls.put("sendActivity", l -> LinkData.sendActivity(RuntimeEnvironment.getApplication(), activity, user,
                listener(SendActivityAsyncTask.ISendActivityListener.class, l)));
        calls.put("putCreateDevice", l -> LinkData.putCreateDevice("51", "SN1", "2", user,
                listener(PutCreateDeviceAsyncTask.IPutCreateDeviceListener.class, l)));
        calls.put("getDeviceUser", l -> LinkData.getDeviceUser(user,
                listener(GetDeviceUserAsyncTask.IGetDeviceUserListener.class, l)));
        calls.put("getReferenceFirmwares", l -> LinkData.getReferenceFirmwares(user,
                listener(GetReferenceFirmwaresAsyncTask.IGetReferenceFirmwares.class, l)));

        // Calls run one at a time, each with a fresh list and its own wait, so a late answer to
        // one call lands in that call's list, never in the next one's.
        for (Map.Entry<String, Call> call : calls.entrySet()) {
            List<Integer> told = new ArrayList<>();
            call.getValue().run((proxy, method, args) -> {
                told.add(method.getName().equals("onRequestSuccess") ? 200 : (Integer) args[0]);
                return null;
            });
            long end = System.currentTimeMillis() + 5000;
            while (told.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(5);
            }
            // Comparing with a one-element list checks both the code and that it came exactly
            // once; the message names the call and the body.
            assertEquals(call.getKey() + " answered " + body, List.of(expected), told);
        }
    }

    /**
     * Builds a dynamic proxy of a listener interface so every callback, whatever its name, goes to
     * the handler.
     */
    private static <T> T listener(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
