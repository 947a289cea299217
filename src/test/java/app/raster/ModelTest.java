package app.raster;

import org.junit.Test;
import text.Strings;
import v.awt.Vapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
            int n = m.vertexX.length - 8;
            for (int i = 0; i < n; i++) {
                // Corner n holds the maximum on every axis; n + 4 has the minimum x, n + 2 the
                // minimum y and n + 1 the minimum z.
                assertTrue(m.vertexX[i] <= m.vertexX[n] && m.vertexX[i] >= m.vertexX[n + 4]);
                assertTrue(m.vertexY[i] <= m.vertexY[n] && m.vertexY[i] >= m.vertexY[n + 2]);
                assertTrue(m.vertexZ[i] <= m.vertexZ[n] && m.vertexZ[i] >= m.vertexZ[n + 1]);
            }
            // Every face colour indexes a loaded material.
            for (int f = 0; f < m.faceColors.length; f++)
                assertNotNull(Model.entries[m.faceColors[f]]);
        }
        assertNull(Model.findModel("none"));
        // The ball material names a square archive image; SpriteBody swaps each ball's texels in.
        Texture t = Model.findEntryByName(Strings.get(31)).texture;
        // The texture uses the archive entry's own pixel array, so changes to those pixels reach
        // it.
        assertEquals(archive.getEntry(0).pixels, t.texels);
        assertEquals(t.width, t.height);
        // A power-of-two square, so a texel index can be shifted by sizeShift.
        assertEquals(t.width, 1 << t.sizeShift);
    }

    @Test(timeout = 20000)
    public void entriesBeyond127AMissingEndAndLaterEntriesAreHandled() {
        // A file cut off where the next model's name length should be ends the load.
        ArchiveReaderTest.Segments s = ArchiveReaderTest.archive("v",
                ArchiveReaderTest.entry(114, 2, 2, new byte[623], ArchiveReaderTest.plain(0x7c00, 4)));
        s.files.put("/cut" + Strings.get(26), new byte[] {0});
        Model.load("cut", new ArchiveReader(s, "v", 0));
        // head stays null because no model was read.
        assertNull(Model.head);
        // After a load, entries are appended past the table's one spare slot.
        Model.load(Strings.get(789), new ArchiveReader(new Vapplet(), Strings.get(778), 0));
        Material a = Model.addEntry("a"), b = Model.addEntry("b");
        assertSame(b, Model.findEntryByName("b"));
        // New entries get consecutive indices.
        assertEquals(a.index + 1, b.index);
        // The colour index is unsigned: a first face on entry 150 reads that entry's shading flag.
        Model m = new Model();
        m.allocVertices(11);
        m.allocFaces(1);
        m.faceB[0] = 1;
        m.faceC[0] = 2;
        m.vertexX[1] = 100;
        m.vertexY[2] = 100;
        // As a signed byte this is -106; only an unsigned read reaches entry 150.
        m.faceColors[0] = (byte) 150;
        // Fill the table until entry 150 exists.
        while (Model.entryCount <= 150)
            Model.addEntry("c");
        Model.entries[150].flatShaded = true;
        m.buildLighting();
        // shadeNormalY of 32767 shows that entry 150's flag was read.
        assertEquals(32767, m.shadeNormalY[0]);
    }
}
