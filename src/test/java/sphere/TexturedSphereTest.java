package sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.texture.BitmapTexture;
import java.nio.FloatBuffer;
import java.lang.reflect.Field;
import media.BitmapSource;
import media.MediaStreamListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TexturedSphereTest {

	private static TexturedSphere sphere(boolean reverseWinding) {
		BitmapSource none = new BitmapSource() {
			@Override
			public Bitmap loadBitmap(int maxSize) {
				return null;
			}

			@Override
			public void setListener(MediaStreamListener listener) {
			}
		};
		return new TexturedSphere(RuntimeEnvironment.getApplication(), reverseWinding, 2f, 4, 8, new BitmapTexture(none));
	}

	private static FloatBuffer texCoords(TexturedSphere s) throws Exception {
		Field f = TexturedSphere.class.getDeclaredField("textureCoordBuffer");
		f.setAccessible(true);
		return (FloatBuffer) f.get(s);
	}

	@Test
	public void verticesCoverPolesAndRingsWithTextureCoordinatesInRange() throws Exception {
		TexturedSphere s = sphere(false);
		// 8 north + 3 rings of 9 + 8 south
		assertEquals(2 * 8 + 3 * 9, s.vertexCount);
		assertEquals((float) Math.PI / 2, s.latitudes[0], 1e-6);
		assertEquals((float) -Math.PI / 2, s.latitudes[s.vertexCount - 1], 1e-6);
		FloatBuffer tex = texCoords(s);
		for (int i = 0; i < s.vertexCount; i++) {
			assertTrue(s.longitudes[i] >= -Math.PI - 1e-6 && s.longitudes[i] <= Math.PI + 1e-6);
			float u = tex.get(2 * i), v = tex.get(2 * i + 1);
			assertTrue(u >= -1e-6 && u <= 1 + 1e-6);
			assertTrue(v >= -1e-6 && v <= 1 + 1e-6);
		}
		// the north pole maps to the top of the texture, the south pole to the bottom
		assertEquals(0f, tex.get(1), 1e-6);
		assertEquals(1f, tex.get(2 * s.vertexCount - 1), 1e-6);
		// the first ring starts at longitude -PI (s = 0) and repeats its start at s = 1
		assertEquals(0f, tex.get(2 * 8), 1e-6);
		assertEquals(1f, tex.get(2 * (8 + 8)), 1e-6);
	}

	@Test
	public void reverseWindingMirrorsTheTexture() throws Exception {
		FloatBuffer outside = texCoords(sphere(false));
		FloatBuffer inside = texCoords(sphere(true));
		for (int i = 0; i < outside.limit(); i += 2) {
			assertEquals(1f - outside.get(i), inside.get(i), 1e-6);
			assertEquals(outside.get(i + 1), inside.get(i + 1), 1e-6);
		}
	}
}
