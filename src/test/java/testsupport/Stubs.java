package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The stand-ins of stubs/ for the tests, waiting on the main looper, and choosing a home tab. */
public final class Stubs {
    private Stubs() {
    }

    /** Starts python3 stubs/{script} --port {port} and waits until it listens; null if something listens there already. */
    public static Process start(String script, int port) throws IOException, InterruptedException {
        if (listens(port)) {
            return null;
        }
        Process server = new ProcessBuilder("python3", "stubs/" + script, "--port", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !listens(port); i++) {
            Thread.sleep(100);
        }
        return server;
    }

    private static boolean listens(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void stop(Process server) {
        if (server != null) {
            server.destroy();
            server.onExit().join();
        }
    }

    /** Selects the home's tab of that title, once pending transactions have run; returns the tab pager. */
    public static ViewPager selectTab(FragmentActivity main, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) main.getSupportFragmentManager().findFragmentByTag("TabPagerFragment").getView();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) {
                pager.setCurrentItem(i, false);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    /** Idles the main looper 100 ms at a time until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
