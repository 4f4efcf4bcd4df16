/*
 * Robolectric tests that drive SslNetworkManager against a local HTTPS echo server. Each test gets
 * a manager by name and SecurityConfig, sends one GET, then checks the echoed text or the
 * VolleyError, while a fallback handler records the Context it receives. Volley's delivery writes
 * the atomic references and the test thread reads them; send polls them while idling the main
 * looper, where responses, errors and error callbacks arrive. Each test uses names of its own,
 * since getInstance returns the manager already made for a name.
 */
package com.lanmelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lanmelix.core.network.INetworkManager;
import com.lanmelix.core.network.SimpleGenericRequest;
import com.lanmelix.stub.EchoServer;

import java.io.FileInputStream;
import java.net.ConnectException;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SslNetworkManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the request's listener, its error listener and the fallback handler; null means
     * that one has not been called yet.
     */
    private final AtomicReference<String> response = new AtomicReference<>();
    private final AtomicReference<VolleyError> error = new AtomicReference<>();
    private final AtomicReference<Context> fallbackContext = new AtomicReference<>();
    private EchoServer server;

    @Before
    public void setUp() throws Exception {
        // The tests expect stubs/server.cer to be the certificate in this PKCS12 file and
        // stubs/other.cer to be a different one.
        server = new EchoServer("stubs/server.p12", "changeit".toCharArray());
        // Reset before every test because some tests set the handler to null.
        SslNetworkManager.setFallbackHandler(fallbackContext::set);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SecurityConfig config(String certFile) throws Exception {
        // Each config gets a new, unloaded KeyStore of the platform's default type.
        return new SecurityConfig(new FileInputStream(certFile), KeyStore.getInstance(KeyStore.getDefaultType()));
    }

    /** Starts the manager of that name, sends one GET to the server and waits up to 5 s for an answer. */
    private void send(String name, SecurityConfig config) throws InterruptedException {
        // config may be null when a manager of this name already exists.
        INetworkManager manager = SslNetworkManager.getInstance(name, config);
        manager.start(context);
        manager.addToRequestQueue(new SimpleGenericRequest(Request.Method.GET, server.url(), response::set, error::set), name);
        // Each pass idles the main looper, which runs whatever Volley posted there; without that,
        // response and error stay null and the loop runs all 50 passes.
        for (int i = 0; i < 50 && response.get() == null && error.get() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether an error was logged with no exception: the manager's message for a missing fallback handler. */
    private static boolean errorLogged() {
        // ShadowLog keeps entries for the whole test, so once this is true it stays true until the
        // test ends.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.throwable == null);
    }

    @Test
    public void oneInstancePerName() throws Exception {
        // A second call with the same name returns the first manager, even with a different
        // certificate.
        INetworkManager named = SslNetworkManager.getInstance("named", config("stubs/server.cer"));
        assertSame(named, SslNetworkManager.getInstance("named", config("stubs/other.cer")));
        INetworkManager unnamed = SslNetworkManager.getInstance(null, config("stubs/server.cer"));
        // For the null name, a later call with a null config returns the existing manager.
        assertSame(unnamed, SslNetworkManager.getInstance(null, null));
        assertNotSame(named, unnamed);
        // A name not seen before, with no config, must throw SecurityException.
        assertThrows(SecurityException.class, () -> SslNetworkManager.getInstance("no config", null));
    }

    @Test
    public void requestOverPinnedConnectionGetsResponse() throws Exception {
        // Registering "other pin" as well checks that a second name doesn't replace the first
        // one's pin.
        SslNetworkManager.getInstance("pinned", config("stubs/server.cer"));
        SslNetworkManager.getInstance("other pin", config("stubs/other.cer"));
        // A null config works here only because "pinned" was registered above.
        send("pinned", null);
        assertNull(error.get());
        // The echo body begins with the request line, so a plain GET to "/" starts with "GET /";
        // the response text serves as the failure message.
        assertTrue(response.get(), response.get().startsWith("GET /"));
    }

    @Test
    public void sharedHeadersReachServer() throws Exception {
        HeaderProvider.getInstance().putHeader("X-Shared", "from provider");
        send("headers", config("stubs/server.cer"));
        // The name reads X-shared because the JDK HTTP server's Headers keep names with only the
        // first letter upper-case.
        assertTrue(response.get(), response.get().contains("X-shared: from provider\n"));
    }

    @Test
    public void unreadableCertificateFallsBackAndSendsNothing() throws Exception {
        // With no handler, a start given server.p12 where a certificate is expected must log an
        // error that has no throwable.
        SslNetworkManager.setFallbackHandler(null);
        SslNetworkManager.getInstance("unreadable, no handler", config("stubs/server.p12")).start(context);
        assertTrue(errorLogged());

        SslNetworkManager.setFallbackHandler(fallbackContext::set);
        // With a handler, the handler gets the Context passed to start; since nothing is
        // delivered, send waits all 50 passes.
        send("unreadable", config("stubs/server.p12"));
        assertSame(context, fallbackContext.get());
        // Neither listener fired, so the request never reached a queue.
        assertNull(response.get());
        assertNull(error.get());
    }

    @Test
    public void handshakeFailureFallsBack() throws Exception {
        // Pinning the wrong certificate makes the handshake fail; Volley reports it as
        // NoConnectionError with the SSLHandshakeException as cause.
        send("wrong pin", config("stubs/other.cer"));
        assertTrue(error.get() instanceof NoConnectionError);
        assertTrue(error.get().getCause() instanceof SSLHandshakeException);
        assertSame(context, fallbackContext.get());
    }

    @Test
    public void errorCallbackFallsBackOnlyOnHandshakeFailure() throws Exception {
        // Calls the callback directly, with no request involved.
        ConnectionErrorCallback callback = new ConnectionErrorCallback(
                (SslNetworkManager) SslNetworkManager.getInstance("callback", config("stubs/server.cer")));
        // A timeout and a refused connection must not reach the fallback handler.
        callback.onFinished(new TimeoutError());
        callback.onFinished(new NoConnectionError(new ConnectException()));
        assertNull(fallbackContext.get());

        // errorLogged is checked as false first, so the later true can only come from the
        // handshake-failure call with no handler set.
        SslNetworkManager.setFallbackHandler(null);
        assertFalse(errorLogged());
        callback.onFinished(new NoConnectionError(new SSLHandshakeException("untrusted")));
        assertTrue(errorLogged());
    }
}
