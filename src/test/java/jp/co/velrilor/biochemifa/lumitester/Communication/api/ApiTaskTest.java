package jp.co.velrilor.biochemifa.lumitester.Communication.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Tag;

/** ApiTask posts to <server_url>/api/<method> and hands the parsed reply to its listener. */
@RunWith(RobolectricTestRunner.class)
public class ApiTaskTest {
    /**
     * Each test sets status and reply before calling run, and the handler reads them when the
     * request arrives.
     */
    private HttpServer server;
    private int status;
    private String reply;
    /**
     * Written on the server's handler thread and read on the test thread, hence the atomic holder.
     */
    private final AtomicReference<String> request = new AtomicReference<String>();

    @Before
    public void startServer() throws Exception {
        // R.string.server_url is http://127.0.0.1:8080, and ApiTask reads its base address only from it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        // The "/api/" context matches every path under it, so any method name reaches this
        // handler.
        server.createContext("/api/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in 4096-byte chunks until read returns -1, because its length is not
            // known in advance.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // The path contains no space, so the test can later split path and JSON body at the
            // first space.
            request.set(exchange.getRequestURI().getPath() + " " + body.toString("UTF-8"));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // The length is taken from the encoded bytes rather than the characters, so multi-byte
            // UTF-8 text is counted correctly; the headers must be sent before the body is
            // written.
            exchange.sendResponseHeaders(status, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the socket at once, so port 8080 is free for the next test's setup.
        server.stop(0);
    }

    /** Runs the task and idles the main looper until the listener is called (at most 5 s). */
    private Object[] run(String method, ResultRecord user) throws InterruptedException {
        // null marks "listener not yet called"; the loop below polls this slot.
        final Object[][] outcome = new Object[1][];
        ApiTask task = new ApiTask(RuntimeEnvironment.getApplication(), method, user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String status, String result, String error, Object[] data) {
                // The order is status, result, error, data; the tests index into it by that order.
                outcome[0] = new Object[] {status, result, error, data};
            }

            @Override
            public void onFailure() {
                // An empty array lets callers detect failure by a length of 0.
                outcome[0] = new Object[0];
            }
        });
        task.execute();
        // Each pass runs callbacks posted to the main looper, then sleeps 10 ms so the worker
        // thread can progress; after 5000 ms the loop gives up, roughly 500 passes.
        for (long end = System.currentTimeMillis() + 5000; outcome[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("listener not called", outcome[0] != null);
        return outcome[0];
    }

    @Test
    @SuppressWarnings("unchecked")
    public void industryListIsParsedIntoTags() throws Exception {
        status = 200;
        reply = "{\"status\":\"1\",\"result\":\"\",\"error\":\"\","
                + "\"data\":[{\"id\":3,\"name\":\"Food\"},{\"id\":9,\"name\":\"Hospital\"}]}";
        ResultRecord user = new ResultRecord();
        user.setSequence(42);
        user.setNote("alice@example.co.jp");

        Object[] outcome = run("IndustryList", user);

        assertEquals(4, outcome.length);
        assertEquals("1", outcome[0]);
        // The data slot is an Object[] whose first element holds the parsed tag list.
        ArrayList<Tag> tags = (ArrayList<Tag>) ((Object[]) outcome[3])[0];
        assertEquals(2, tags.size());
        assertEquals(9, tags.get(1).getId());
        assertEquals("Hospital", tags.get(1).getName());

        String[] sent = request.get().split(" ", 2);
        assertEquals("/api/IndustryList", sent[0]);
        // The auth block carries user_seq from getSequence and mail_addr from getNote, as the
        // asserts below expect.
        JSONObject auth = new JSONObject(sent[1]).getJSONObject("auth");
        assertEquals(42, auth.getInt("user_seq"));
        assertEquals("alice@example.co.jp", auth.getString("mail_addr"));
    }

    @Test
    public void serverErrorReportsFailure() throws Exception {
        status = 500;
        reply = "{\"status\":\"1\",\"data\":[]}";

        // A 500 status ends in onFailure even though the body is valid JSON with status "1".
        assertEquals(0, run("IndustryList", new ResultRecord()).length);
    }
}
