/*
 * Checks that PerfSampler turns the change in frame count over elapsed clock time between two
 * samples into a frame rate.
 */
package com.zalvatia.xdroid360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PerfSamplerTest {

    @Test
    public void frameRateFromTwoSamples() {
        PerfSampler sampler = new PerfSampler(TestSupport.app());
        PerfSampler.Stats first = sampler.sample(100);
        assertTrue(first.fps < 0);
        assertTrue(first.text().startsWith("FPS –"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        PerfSampler.Stats second = sampler.sample(160);
        // The first sample has nothing to compare with, so its fps is negative; 160 − 100 frames
        // over 2 s gives 30.
        assertEquals(30, second.fps, 0.001);
        assertTrue(second.text().startsWith("FPS 30"));
    }
}
