package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import com.obtevia.enigma.testing.Wait;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeterActivityTest {

    @Test
    public void opensDisconnectedWithTheModelName() {
        AppCompatActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        assertEquals("disconnected - FREE TRIAL", meter.getSupportActionBar().getSubtitle());
    }
}
