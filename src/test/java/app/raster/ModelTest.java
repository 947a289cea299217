package app.raster;

import org.junit.Test;
import text.Strings;
import v.awt.Vapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ModelTest {
    @Test
    public void loadsTheShippedModelsWithTheirBallTexture() {
        Vapplet host = new Vapplet();
        ArchiveReader archive = new ArchiveReader(host, Strings.get(778), 0);
        Model.load(Strings.get(789), archive);
        for (int offset : new int[] {793, 797, 808, 818}) {
            Model m = Model.findModel(Strings.get(offset));
            assertNotNull(m);
            // The last eight vertices are the corners of the box around all the others.
            int n = m.lightX.length - 8;
            for (int i = 0; i < n; i++) {
                assertTrue(m.lightX[i] <= m.lightX[n] && m.lightX[i] >= m.lightX[n + 4]);
                assertTrue(m.lightY[i] <= m.lightY[n] && m.lightY[i] >= m.lightY[n + 2]);
                assertTrue(m.lightZ[i] <= m.lightZ[n] && m.lightZ[i] >= m.lightZ[n + 1]);
            }
            for (int f = 0; f < m.faceColors.length; f++)
                assertNotNull(Model.entries[m.faceColors[f]]);
        }
        assertNull(Model.findModel("none"));
        // The ball material names a square archive image; SpriteBody swaps each ball's texels in.
        Texture t = Model.findEntryByName(Strings.get(31)).texture;
        assertEquals(archive.getEntry(0).palette, t.texels);
        assertEquals(t.width, t.height);
        assertEquals(t.width, 1 << t.sizeShift);
    }
}
