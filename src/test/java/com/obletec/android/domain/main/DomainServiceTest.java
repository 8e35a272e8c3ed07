/*
 * Makes two checks. DomainService.newIntent must resolve through the package manager to
 * DomainService itself. An InitErrorListener read back from a Parcel must report a cancel made
 * later on the original, so the copy shares cancel state with the client rather than a snapshot
 * taken when it was written.
 */
package com.obletec.android.domain.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push messages' service: its intent reaches it, and its copy of a client's listener asks the client. */
@RunWith(RobolectricTestRunner.class)
public class DomainServiceTest {
    @Test
    public void newIntentResolvesToTheService() {
        // Flags 0 apply no filtering to the match.
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(DomainService.newIntent(), 0);
        assertNotNull(info);
        assertEquals(DomainService.class.getName(), info.serviceInfo.name);
    }

    @Test
    public void theServiceCopySeesWhetherTheClientHasCancelled() {
        final InitErrorListener.ErrorListener listener = () -> { };
        final InitErrorListener client = InitErrorListener.to(new Intent(), listener);
        final Parcel parcel = Parcel.obtain();
        try {
            client.writeToParcel(parcel, 0);
            // The position is rewound so that the read starts where writeToParcel began.
            parcel.setDataPosition(0);
            final InitErrorListener copy = InitErrorListener.CREATOR.createFromParcel(parcel);
            assertFalse(copy.isCanceled());
            // The cancel happens after parcelling, so only shared state can make the copy see it.
            client.cancel();
            assertTrue(copy.isCanceled());
        } finally {
            parcel.recycle();
        }
    }
}
