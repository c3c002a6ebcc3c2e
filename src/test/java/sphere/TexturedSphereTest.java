package sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The 360° sphere: vertices on the radius, triangles within the vertices, texture coordinates covering the image. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TexturedSphereTest {

	private static TexturedSphere sphere(boolean inside) {
		return new TexturedSphere(RuntimeEnvironment.getApplication(), inside, 2f, 4, 8, null);
	}

	@Test
	public void verticesLieOnTheSphereAndTrianglesUseThem() {
		TexturedSphere s = sphere(false);
		// 8 north, 3 rings of 9, 8 south
		assertEquals(8 + 3 * 9 + 8, s.vertexCount);
		FloatBuffer vertices = ReflectionHelpers.getField(s, "vertexBuffer");
		for (int v = 0; v < s.vertexCount; v++) {
			float x = vertices.get(3 * v), y = vertices.get(3 * v + 1), z = vertices.get(3 * v + 2);
			assertEquals(2f, Math.sqrt(x * x + y * y + z * z), 1e-4);
			assertEquals(2f * Math.sin(s.latitudes[v]), y, 1e-4);
		}
		ShortBuffer indices = ReflectionHelpers.getField(s, "indexBuffer");
		// 8 + 8 pole triangles, 2 per quad between the rings
		assertEquals(3 * (16 + 2 * 8 * 2), indices.capacity());
		for (int i = 0; i < indices.capacity(); i++) {
			assertTrue(indices.get(i) >= 0 && indices.get(i) < s.vertexCount);
		}
	}

	@Test
	public void textureRunsPoleToPoleAndAroundOnceMirroredInside() {
		FloatBuffer outside = ReflectionHelpers.getField(sphere(false), "textureCoordBuffer");
		FloatBuffer inside = ReflectionHelpers.getField(sphere(true), "textureCoordBuffer");
		// north pole t = 0, south pole t = 1
		assertEquals(0f, outside.get(1), 1e-6);
		assertEquals(1f, outside.get(2 * (8 + 27) + 1), 1e-6);
		// the first ring goes around once: s from 0 to 1, and from 1 to 0 seen from inside
		int ring = 8;
		assertEquals(0f, outside.get(2 * ring), 1e-6);
		assertEquals(1f, outside.get(2 * (ring + 8)), 1e-6);
		assertEquals(1f, inside.get(2 * ring), 1e-6);
		assertEquals(0f, inside.get(2 * (ring + 8)), 1e-6);
		assertEquals(0.25f, outside.get(2 * ring + 1), 1e-6);
	}
}
