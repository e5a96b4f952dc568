/*
 * Tests that setting a new server_port through the settings screen stops ReceivePhotoService and
 * starts it again. setText stores the value and notifies the change listener, and the idle runs
 * posted work before the stopped and started services are read in that order.
 */
package com.raldelio.geobookar.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.EditTextPreference;

import com.raldelio.geobookar.photo.ReceivePhotoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void newPortRestartsReceiveService() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) a.findPreference("server_port")).setText("9000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReceivePhotoService.class.getName(),
                shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertEquals(ReceivePhotoService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());
    }
}
