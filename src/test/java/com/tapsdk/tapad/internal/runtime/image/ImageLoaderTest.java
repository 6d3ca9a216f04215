package com.tapsdk.tapad.internal.runtime.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private String base;

    @Before
    public void setUp() throws Exception {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] body = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/icon.png", exchange -> {
            if (exchange.getRequestURI().getQuery() != null) {
                slowRequested.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {}
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static boolean idleUntil(CountDownLatch latch, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (latch.await(20, TimeUnit.MILLISECONDS)) return true;
        }
        return false;
    }

    @Test
    public void urlFromLoopbackArrivesAsBitmap() throws Exception {
        AtomicReference<Bitmap> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ImageTarget target = ImageLoader.load(RuntimeEnvironment.getApplication(),
                ImageUriResolver.resolve(base + "/icon.png"), new ImageRequest(new ImageRequestOptions()),
                (t, bitmap, error) -> {
                    result.set(bitmap);
                    done.countDown();
                });
        assertTrue(idleUntil(done, 5_000));
        assertNotNull(result.get());
        assertEquals(4, result.get().getWidth());
        assertEquals(3, result.get().getHeight());
        assertTrue(target.completed.get());
    }

    @Test
    public void cancelledLoadNeverCallsBack() throws Exception {
        CountDownLatch called = new CountDownLatch(1);
        ImageTarget target = ImageLoader.load(RuntimeEnvironment.getApplication(),
                ImageUriResolver.resolve(base + "/icon.png?slow"), new ImageRequest(new ImageRequestOptions()),
                (t, bitmap, error) -> called.countDown());
        assertTrue(slowRequested.await(5, TimeUnit.SECONDS));
        ImageLoader.cancel(target);
        release.countDown();
        assertTrue(!idleUntil(called, 500));
        assertTrue(target.completed.get());
    }
}
