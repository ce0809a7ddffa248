package mobi.evraren.err.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import mobi.evraren.err.service.AudioService;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host (Robolectric) must be told for the app to run: which service answers a bind, and
 * the media info of the sources given to MediaPlayer.
 */
public final class Host {

    /**
     * Registered with MediaPlayer for a whole day, so the live stream never ends within a test.
     */
    public static final String LIVE_URL = "https://stream.example/live/station.m3u8?short=true";

    private static Process server;

    private Host() {
    }

    /**
     * Starts the stand-in server (stubs/StubServer.java) once for the test run, unless one already
     * answers; it is stopped when the run ends.
     */
    public static synchronized void startServer() throws Exception {
        // Only port 80 is probed. A server already answering there is reused and never stopped
        // from here.
        if (server != null || answers()) {
            return;
        }
        server = new ProcessBuilder("java", "stubs/StubServer.java", "target/stub-server.p12", "changeit")
                .redirectErrorStream(true).redirectOutput(new java.io.File("target/stub-server.log")).start();
        // The child process would otherwise outlive the test JVM and keep the port.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 30000;
        while (!answers()) {
            // Gives up after 30 s, or at once if the process has died.
            if (System.currentTimeMillis() > end || !server.isAlive()) {
                throw new IllegalStateException("the stand-in server did not start, see target/stub-server.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 80)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Creates AudioService and lets binds to it reach it; the live stream is known to MediaPlayer. */
    public static ServiceController<AudioService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        // Robolectric delivers a bind only to a component registered here, with the binder from
        // onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                controller.get().onBind(new Intent()));
        knowMedia(LIVE_URL, 24 * 3600 * 1000);
        return controller;
    }

    public static void knowMedia(String url, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds of real time. */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // An interrupt is passed on and ends the wait as if the condition had failed.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
