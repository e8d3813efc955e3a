/*
 * Checks, through PreferensiTersimpan's count over every preferences file, that two calls to
 * ppp.md on a fresh Robolectric application leave exactly one stored entry.
 */
package com.an1;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class pppTest {
    @Test public void mdMenulisSatuEntri() {
        Context context = RuntimeEnvironment.getApplication();
        // Fails before ppp.md runs if any entry already exists.
        assertEquals(0, PreferensiTersimpan.jumlahEntri(context));
        ppp.md(context);
        ppp.md(context);   // the same entry again, not a second one
        assertEquals(1, PreferensiTersimpan.jumlahEntri(context));
    }
}
