/*
 * Checks rules that need no screen. It tests PathDataEvaluator's interpolation of parsed path
 * nodes. It also tests HttpUtil.download's progress and failure handling against a local
 * MockWebServer. Last, it checks that LegacyCuid gives the same device id across calls and after
 * CuidManager's statics are dropped. Recorder collects a download's callbacks in thread-safe
 * fields, because the test reads them from its own thread while polling with waitFor.
 */
package com.calrolia.meet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.core.graphics.PathParser;
import androidx.core.graphics.PathParser.PathDataNode;

import app.animation.pathdata.PathDataEvaluator;
import app.device.id.CuidManager;
import app.device.id.LegacyCuid;
import app.support.DownloadListener;
import app.util.HttpUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Test;

/** PathDataEvaluator, the download rules of app.support.DownloadTask and the device id. */
public class RulesMiscTest extends MeetTestBase {

    private static class Recorder implements DownloadListener {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile File file;
        volatile String error;

        public void onProgress(int p) {
            progress.add(p);
        }

        public void onComplete(File f, String name, String dir) {
            file = f;
        }

        public void onError(String err) {
            error = err;
        }
    }

    @Test
    public void pathDataEvaluatorInterpolatesCompatiblePathsOnly() {
        PathDataEvaluator evaluator = new PathDataEvaluator();
        PathDataNode[] from = PathParser.createNodesFromPathData("M0 0 L8 4");
        PathDataNode[] to = PathParser.createNodesFromPathData("M4 8 L0 0");
        // At 0.25 each parameter is from + 0.25 × (to − from). For M, 0,0 → 4,8 gives 1,2. For L,
        // 8,4 → 0,0 gives 8 − 2 = 6 and 4 − 1 = 3.
        PathDataNode[] mid = evaluator.evaluate(0.25f, from, to);
        assertArrayEquals(new float[]{1, 2}, mid[0].mParams, 0);
        assertArrayEquals(new float[]{6, 3}, mid[1].mParams, 0);
        // The evaluator reuses its result array: the same nodes come back at fraction 1, and mid
        // now holds the end values. The input nodes stay as they were parsed.
        assertSame(mid, evaluator.evaluate(1f, from, to));
        assertArrayEquals(new float[]{4, 8}, mid[0].mParams, 0);
        assertArrayEquals(new float[]{8, 4}, from[1].mParams, 0);
        try {
            // A cubic has a different command and parameter count from a line, so the paths can't
            // be morphed and an IllegalArgumentException is required.
            evaluator.evaluate(0.5f, from, PathParser.createNodesFromPathData("M0 0 C1 1 2 2 3 3"));
            fail("incompatible paths interpolated");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void downloadReportsProgressAndDeletesPartialFileOnFailure() throws Exception {
        MockWebServer web = new MockWebServer();
        // The last byte is non-zero, so a file that is cut short or padded out fails the byte
        // compare.
        byte[] body = new byte[5000];
        body[4999] = 9;
        web.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        // This reply drops the connection partway through the body, so the download fails after
        // some progress has already been reported.
        web.enqueue(new MockResponse().setBody(new Buffer().write(new byte[60000]))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        web.start();
        String dir = new File(app.getCacheDir(), "dl").getPath();
        try {
            Recorder ok = new Recorder();
            HttpUtil.download(web.url("/api/download").toString(), "t", "a.bin", "image", dir, "a.bin", ok);
            waitFor(() -> ok.file != null || ok.error != null);
            assertArrayEquals(body, Files.readAllBytes(ok.file.toPath()));
            assertEquals(100, (int) ok.progress.get(ok.progress.size() - 1));
            // The first progress value lies strictly between 0 and 100, so progress is reported
            // while reading and not only at the end.
            assertTrue(ok.progress.get(0) > 0 && ok.progress.get(0) < 100);

            Recorder cut = new Recorder();
            HttpUtil.download(web.url("/api/download").toString(), "t", "b.bin", "image", dir, "b.bin", cut);
            waitFor(() -> cut.file != null || cut.error != null);
            assertNotNull(cut.error);
            assertFalse(cut.progress.isEmpty());
            // The partly written file must be deleted when the transfer breaks.
            assertFalse(new File(dir, "b.bin").exists());
        } finally {
            web.shutdown();
        }
    }

    @Test
    public void deviceIdIsKeptAcrossCallsAndRestarts() {
        // Clearing first makes the test independent of any id that another test left cached in
        // CuidManager's statics.
        restartApp();
        String id = LegacyCuid.getCuid(app);
        assertEquals(id, LegacyCuid.getCuid(app));
        restartApp();
        assertEquals(id, LegacyCuid.getCuid(app));
    }

    /** Drops CuidManager's static state, as a new process starts without it. */
    private static void restartApp() {
        CuidManager.instance = null;
        CuidManager.cachedInfo = null;
    }
}
