/*
 * Steps zoom, pitch and yaw with keys in play and checks that each moves by a fixed amount and
 * stops at its bounds, while the heading stays put.
 */
package app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CameraTest {
    @Test
    public void zoomAndPitchStepWithinTheirBoundsAndLAndRTurnOnlyTheView() throws Exception {
        Game g = Game.play();
        Pool p = g.pool;
        try {
            int throttle = p.throttle;
            int pitch = p.cameraPitch;
            int heading = p.heading;
            g.keys("+1");
            // Two zoom-in presses lower the throttle by 2 * 589824 = 1179648, and the floor
            // reached later is that same 1179648.
            assertEquals(throttle - 2 * 589824, p.throttle);
            g.keys("-7");
            assertEquals(throttle, p.throttle);
            g.keys("++++++++");
            assertEquals(1179648, p.throttle);
            g.keys("------------");
            assertEquals(7864320, p.throttle);

            g.keys("3u");
            // 3 and u together raise the pitch by 512, and the limits reached below are 819 and
            // 8190.
            assertEquals(pitch + 512, p.cameraPitch);
            g.keys("9d");
            assertEquals(pitch, p.cameraPitch);
            g.keys("dddddddddddddd");
            assertEquals(819, p.cameraPitch);
            g.keys("uuuuuuuuuuuuuuuuuuuuuuuuuuuuuu");
            assertEquals(8190, p.cameraPitch);

            int yaw = p.cameraYaw;
            g.key('l');
            // A single l lowers the yaw by 256; the following rr then ends one step of 256 above
            // the start.
            assertEquals(yaw - 256, p.cameraYaw);
            g.keys("rr");
            assertEquals(yaw + 256, p.cameraYaw);
            assertEquals(heading, p.heading);
        } finally {
            g.close();
        }
    }
}
