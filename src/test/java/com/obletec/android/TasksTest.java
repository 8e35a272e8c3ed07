/*
 * Swaps MainModel's private mBackendApi by reflection for a dynamic proxy that answers from
 * mReply. reg returns that reply, or throws it when it is an IOException. config records the
 * country and wraps the reply bytes as a zip stream, and getDeviceId returns a fixed id. The tasks
 * report to listeners that add to mResults, and await pumps the main looper until exactly one
 * result is there. One test covers auth reply parsing and failure; the other covers unpacking a
 * zip into the files directory.
 */
package com.obletec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.obletec.android.app.MainModel;
import com.obletec.android.data.DataContract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** AuthTask and DownloadKeysTask, started through ServDataExchanger, with MainModel's backend API replaced. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    private ActivityController<FragmentActivity> mController;
    private FragmentActivity mActivity;
    /**
     * Both listeners add to this list, and await takes results out one at a time.
     */
    private final List<Object> mResults = new ArrayList<>();
    /**
     * Holds the country arguments that config received, in call order.
     */
    private final List<String> mCountries = new ArrayList<>();
    /**
     * This is the proxy's answer: a String or an IOException for reg, a byte array for config.
     */
    private Object mReply;

    /** Held here, as the tasks hold their listener weakly. */
    private final ServDataExchanger.OnAuthListener mAuthListener = mResults::add;
    private final ServDataExchanger.OnKeysDownloaded mKeysListener = mResults::add;

    @Before
    public void setUp() throws Exception {
        mController = Robolectric.buildActivity(FragmentActivity.class).setup();
        mActivity = mController.get();
        final MainModel model = new MainModel();
        // commitNow adds the model at once, so it is already in the fragment manager under
        // MainModel.FRAGMENT_TAG before any task starts.
        mActivity.getSupportFragmentManager().beginTransaction().add(model, MainModel.FRAGMENT_TAG).commitNow();
        final Field api = MainModel.class.getDeclaredField("mBackendApi");
        api.setAccessible(true);
        // Any method other than the three handled throws, so a task that calls something
        // unexpected makes the test fail.
        api.set(model, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataContract.BackendApi.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "reg":
                            // An IOException reply is thrown instead of returned, so the task's
                            // failure path runs.
                            if (mReply instanceof IOException) {
                                throw (IOException) mReply;
                            }
                            return mReply;
                        case "config":
                            mCountries.add((String) args[0]);
                            // Each config call gets a new stream over the same bytes.
                            return new ZipInputStream(new ByteArrayInputStream((byte[]) mReply));
                        case "getDeviceId":
                            return "dev1";
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                }));
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    /**
     * Polls for up to 10 seconds, idling the main looper each round so that posted results get
     * delivered. It then requires exactly one result, so a missing or a doubled callback fails.
     */
    private Object await() throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (mResults.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping between idles keeps the loop from spinning while the task is still running.
            Thread.sleep(10);
        }
        assertEquals(1, mResults.size());
        return mResults.remove(0);
    }

    /**
     * Sets the reply for reg, starts the auth task and waits; a null return means the task
     * reported no answer.
     */
    private ServAnswer auth(Object reply) throws InterruptedException {
        mReply = reply;
        ServDataExchanger.sendAuth(mActivity.getSupportFragmentManager(), mActivity, "tok", mAuthListener);
        return (ServAnswer) await();
    }

    @Test
    public void authParsesTheReplyAndGivesNullForNoReply() throws Exception {
        // Bravo comes before Alpha in the list, so the num checks below show num follows list
        // order, not name order.
        final String reply = "{\"code\":0,\"token\":\"t1\",\"is_premium\":1,\"servers\":["
                + "{\"name\":\"Bravo\",\"url\":\"b.test\",\"access_level\":1,\"code\":\"US\"},"
                + "{\"name\":\"Alpha\",\"url\":\"a.test\",\"access_level\":0,\"code\":\"LU\"}]}";
        final ServAnswer answer = auth(reply);
        assertEquals("t1", answer.token);
        assertTrue(answer.premium);
        // dataHash equals the String hash of the raw reply text.
        assertEquals(reply.hashCode(), answer.dataHash);
        assertEquals(2, answer.serversMap.size());
        final ServAnswer.ServerDescription bravo = answer.serversMap.get("Bravo");
        // num is the position in the servers array: Bravo gets 0 and Alpha gets 1.
        assertEquals(0, bravo.num);
        assertEquals("b.test", bravo.url);
        // An access_level of 1 maps to PREMIUM_LEVEL.
        assertEquals(ServAnswer.ServerDescription.PREMIUM_LEVEL, bravo.accessLevel);
        assertEquals("US", bravo.code);
        // The flag name is built from the country code, so US gives icon_wbz_US_mdpi.png.
        assertEquals("icon_wbz_US_mdpi.png", bravo.flagName);
        assertEquals(1, answer.serversMap.get("Alpha").num);

        assertFalse(auth("{\"code\":0,\"token\":\"t2\",\"is_premium\":0,\"servers\":[]}").premium);
        // A body that is not JSON and a thrown IOException both end in a null answer.
        assertNull(auth("Bad Gateway"));
        assertNull(auth(new IOException("down")));
    }

    @Test
    public void keysAreUnpackedIntoTheFilesDirectoryAndAnEntryOutsideIsSkipped() throws Exception {
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The first entry's name climbs out of the target directory; the second is a plain
            // file name.
            for (String name : new String[] {"../escaped.txt", "config-tls.ovpn"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        mReply = zip.toByteArray();
        ServDataExchanger.downloadKeys(mActivity.getSupportFragmentManager(), mActivity, "US", "tok", mKeysListener);
        // The task reports true even though one entry was skipped.
        assertEquals(true, await());
        // config was called exactly once, with the country that was passed to downloadKeys.
        assertEquals("[US]", mCountries.toString());
        final File files = mActivity.getFilesDir();
        assertEquals("content of config-tls.ovpn",
                new String(Files.readAllBytes(new File(files, "config-tls.ovpn").toPath()), StandardCharsets.UTF_8));
        // The escaping entry would have landed in the parent of the files directory, and it must
        // not exist there.
        assertFalse(new File(files.getParentFile(), "escaped.txt").exists());
    }
}
