package ru.pellatec.spatial.geometry;

import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import ru.pellatec.R;
import ru.pellatec.impl.style.Map;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.rtree.BinRTree;
import ru.pellatec.stream.BinaryDataStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GeometryLoaderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One layer in gis.geometry.bin's layout; a geometry is a type, a label or null, coordinates.
     */
    public static File layer(File file, int layerId, Object[]... geometries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(layerId);
        out.writeInt(geometries.length);
        for (int i = 0; i < geometries.length; i++) {
            out.writeLong(i + 1);
            out.writeUTF(geometries[i][1] == null ? "\u0000" : (String) geometries[i][1]);
            out.writeFloat(0);
            out.writeShort((Short) geometries[i][0]);
            float[] xy = (float[]) geometries[i][2];
            if (xy.length > 2) {
                out.writeShort(xy.length / 2);
            }
            for (float c : xy) {
                out.writeFloat(c);
            }
        }
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    public static Map load(File file) throws IOException {
        BinRTree.clear();
        Map map = new Map();
        map.readStyle(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.layers));
        new GeometryLoader(file, null, map);
        return map;
    }

    @Test
    public void readsAndIndexesEveryKindOfGeometry() throws Exception {
        Map map = load(layer(temp.newFile(), 13,
                new Object[] {(short) 3, null, new float[] {0, 0, 10, 0, 10, 10, 0, 10}},
                new Object[] {(short) 2, "street", new float[] {20, 0, 40, 5}},
                new Object[] {(short) 0, null, new float[] {50, 50}}));

        StyledLayer buildings = map.getLayerStyles(13).get(0);
        Geometry geometry = new Geometry();
        buildings.reuse(geometry, buildings.getInnerGeometryIdBy(2));
        assertEquals(2, geometry.getType());
        assertEquals("street", geometry.getLabel());
        // a point is a circle of radius 1
        assertEquals(new Rect(0, 0, 51, 51), BinRTree.getExtent());
        assertArrayEquals(new int[] {0, 1}, BinRTree.query(13, 10, 0, 20, 3));
        assertArrayEquals(new int[] {2}, BinRTree.query(13, 45, 45, 60, 60));
        assertArrayEquals(new int[0], BinRTree.query(13, 11, 6, 19, 9));
        assertArrayEquals(new int[0], BinRTree.query(2, 0, 0, 50, 50));
    }

    @Test
    public void aBadFileFailsAsIOException() throws Exception {
        byte[] good = Files.readAllBytes(layer(temp.newFile(), 13,
                new Object[] {(short) 3, null, new float[] {0, 0, 10, 0, 10, 10}}).toPath());
        byte[] unknownType = good.clone();
        unknownType[29] = 7;
        byte[] collection = good.clone();
        collection[29] = 4;
        byte[] negativeCount = good.clone();
        negativeCount[8] = -1;
        for (byte[] bad : Arrays.asList(unknownType, collection, negativeCount, Arrays.copyOf(good, good.length - 2))) {
            try {
                load(Files.write(temp.newFile().toPath(), bad).toFile());
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void readsAndSkipsWholeValuesOfAStreamGivingOneByteAtATime() throws IOException {
        BinaryDataStream stream = new BinaryDataStream(new FilterInputStream(new ByteArrayInputStream(
                new byte[] {1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 9})) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }

            @Override
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        });
        byte[] bytes = new byte[3];
        stream.read(bytes);
        assertArrayEquals(new byte[] {1, 2, 3}, bytes);
        stream.skip(2);
        stream.skipShort();
        assertEquals(9, stream.rawReadInt());
    }
}
