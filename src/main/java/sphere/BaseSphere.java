/*
 * Builds a UV sphere mesh in direct native-order buffers and draws it with OpenGL ES 2.0 as
 * indexed triangles. The constructor fills positions ring by ring from the north pole to the south
 * pole and records each vertex's latitude and longitude for subclasses. It then builds pole-cap
 * and body-quad indices whose order depends on reverseWinding. createProgram must run under a
 * current GL context before draw, because it links the subclass's shaders and looks up the handles
 * that draw and enableVertexAttributes use. Subclasses hook enableVertexAttributes and
 * disableVertexAttributes to bind extra attributes around the draw call.
 */
package sphere;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import drawable.DrawableBase;
import shader.ShaderUtil;

public abstract class BaseSphere extends DrawableBase {
    protected final Context context;

    /**
     * Three floats (x, y, z) per vertex, in the same vertex order as latitudes and longitudes.
     */
    private final FloatBuffer vertexBuffer;
    /**
     * Shared with subclasses so that their per-vertex buffers line up one to one with
     * vertexBuffer.
     */
    protected final int vertexCount;

    // Latitude and longitude of each vertex of the sphere
    // We use this to generate UV coordinates
    protected final float[] latitudes;
    protected final float[] longitudes;

    private final ShortBuffer indexBuffer;

    /**
     * Protected so subclasses can bind their own uniforms and attributes to the linked program.
     */
    protected int programHandle;
    private int vertexShaderHandle;
    private int fragmentShaderHandle;
    private int mvpMatrixHandle;

    private int positionHandle;
    /**
     * When true, each triangle's index order is flipped, which swaps the side that face culling
     * removes.
     */
    private final boolean reverseWinding;

    public BaseSphere(Context context, boolean reverseWinding, float radius, int latitudeCount, int longitudeCount) {
        this.context = context;
        this.reverseWinding = reverseWinding;

        // North and south pole counts as 'longitudeCount' vertices each
        // The latitudes between them count as longitudeCount + 1 vertices each (first vertex is
        // repeated at end for easier texturing)
        vertexCount = 2 * longitudeCount + (latitudeCount - 1) * (longitudeCount + 1);
        Log.d("EGO", "vertex count: " + vertexCount);

        // For latitudeCount 4 and longitudeCount 8 this is 2*8 + 3*9 = 43 vertices, each taking 3
        // floats of 4 bytes; direct native-order memory is what GLES20 client-side pointers read.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertexCount * 3 * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();

        latitudes = new float[vertexCount];
        longitudes = new float[vertexCount];

        int vertex = 0;
        double vertexLatitude;
        double vertexLongitude;

        // Generate north pole
        for (int i = 0; i < longitudeCount; i++) {
            // Each pole is repeated once per slice and offset by half a slice, so each cap
            // triangle's pole copy gets its own longitude centered between its two ring vertices;
            // slice 0 of 8 sits at PI/8.
            vertexLongitude = (float) (2 * Math.PI * (i+0.5) / longitudeCount);
            vertexBuffer.put(0);
            vertexBuffer.put(radius);
            vertexBuffer.put(0);

            // Subtracting PI moves the stored longitudes into the range [-PI, PI].
            longitudes[vertex] = (float) (vertexLongitude - Math.PI);
            latitudes[vertex] = (float) Math.PI / 2;

            vertex++;
        }

        // Generate body
        for (int currentLatitude = 1; currentLatitude <= (latitudeCount - 1); currentLatitude++) {
            // vertexLatitude is in the range [0, PI]
            // 0 is the north pole
            // PI is the south pole

            vertexLatitude = Math.PI * currentLatitude / latitudeCount;

            // y runs from radius down to -radius as vertexLatitude goes from 0 to PI, and
            // circleRadius is the ring's radius in the xz plane.
            float y = (float) (radius * Math.cos(vertexLatitude));
            float circleRadius = (float) (radius * Math.sin(vertexLatitude));

            // The loop runs longitudeCount+1 times, so the last vertex repeats the first position
            // at longitude 2PI but carries its own seam longitude.
            for (int currentLongitude = 0; currentLongitude <= longitudeCount; currentLongitude++) {
                // Go around the circle (in x/z) and generate vertices
                // Longitude is measured in an xz plane (similar to how latitude
                // is normally measured with xy plane

                vertexLongitude = (float) (2 * Math.PI * currentLongitude / longitudeCount);

                // The problem is that this vertexLongitude is an angle measured
                // clockwise form the positive z axis. We need to convert to angle
                // relative to positive x axis (and measured counter clockwise)

                vertexBuffer.put((float) (Math.sin(vertexLongitude) * circleRadius));
                vertexBuffer.put(y);
                vertexBuffer.put((float) (Math.cos(vertexLongitude) * circleRadius));

                longitudes[vertex] = (float) (vertexLongitude - Math.PI);

                // Converting latitude to be measured from xy plane, from positive x axis, and counter clockwise
                // West longitude is represented the same way as a negative angle
                latitudes[vertex] = (float) (Math.PI / 2 - vertexLatitude);

                vertex++;
            }
        }

        // Generate south pole
        for (int i = 0; i < longitudeCount; i++) {
            // Uses the same half-slice offset as the north pole, so south cap triangles line up
            // with the last ring's slices.
            vertexLongitude = (float) (2 * Math.PI * (i+0.5) / longitudeCount);
            vertexBuffer.put(0);
            vertexBuffer.put(-radius);
            vertexBuffer.put(0);

            longitudes[vertex] = (float) (vertexLongitude - Math.PI);
            latitudes[vertex] = (float) -Math.PI / 2;

            vertex++;
        }

        Log.d("EGO", "vertex buffer limit: " + vertexBuffer.limit());
        Log.d("EGO", "vertex buffer capacity: " + vertexBuffer.capacity());
        // Rewinds after filling so GL reads from the first vertex.
        vertexBuffer.position(0);

        // Define triangles
        int triangleCount;
        // For latitudeCount 4 and longitudeCount 8 this is two caps of 8 triangles plus 2 body
        // bands of 8 quads at 2 triangles each: 16 + 32 = 48. With only one body ring
        // (latitudeCount 2), only the caps remain.
        if (latitudeCount - 2 > 0) {
            triangleCount = 2 * longitudeCount + 2 * longitudeCount * (latitudeCount - 2);
        } else {
            triangleCount = 2 * longitudeCount;
        }

        Log.d("EGO", "triangle count: " + triangleCount);

        // Three 16-bit indices per triangle, so 48 triangles need 288 bytes. glDrawElements reads
        // the shorts as unsigned, so vertexCount must not exceed 65536.
        bb = ByteBuffer.allocateDirect(3 * triangleCount * Short.BYTES);
        bb.order(ByteOrder.nativeOrder());
        indexBuffer = bb.asShortBuffer();

        // Pole copy i joins vertices i and i+1 of the first ring, which starts right after the
        // longitudeCount pole copies; because the caps reach into the body rings, latitudeCount
        // must be at least 2.
        for (short i = 0; i < longitudeCount; i++) {
            final short v0 = i;
            final short v1 = (short) (longitudeCount + i);
            final short v2 = (short) (longitudeCount + i + 1);

            if (reverseWinding) {
                indexBuffer.put(v0).put(v2).put(v1);
            } else {
                indexBuffer.put(v0).put(v1).put(v2);
            }
        }

        if (latitudeCount - 2 > 0) {
            final int bodyStartIndex = longitudeCount;
            for (int i = 0; i < (latitudeCount - 2); i++) {
                for (short j = 0; j < longitudeCount; j++) {
                    // v0 and v1 are neighbours on ring i, and v2 and v3 are the same slice on ring
                    // i+1. The ring stride is longitudeCount+1 because of the seam vertex, and
                    // each quad becomes two triangles sharing the edge v1-v2.
                    final short v0 = (short) (bodyStartIndex + i * (longitudeCount+1) + j);
                    final short v1 = (short) (bodyStartIndex + i * (longitudeCount+1) + j + 1);
                    final short v2 = (short) (bodyStartIndex + (i+1) * (longitudeCount+1) + j);
                    final short v3 = (short) (bodyStartIndex + (i+1) * (longitudeCount+1) + j + 1);

                    if (reverseWinding) {
                        indexBuffer.put(v0).put(v1).put(v2);
                        indexBuffer.put(v2).put(v1).put(v3);
                    } else {
                        indexBuffer.put(v0).put(v2).put(v1);
                        indexBuffer.put(v1).put(v2).put(v3);
                    }
                }
            }
        }

        for (short i = 0; i < longitudeCount; i++) {
            // The last ring starts longitudeCount+1 vertices before the south pole copies, and
            // pole copy i joins that ring's vertices i and i+1.
            final short southStart = (short) (vertexCount - longitudeCount);
            final short v0 = (short) (southStart - longitudeCount - 1 + i);
            final short v1 = (short) (southStart - longitudeCount + i);
            final short v2 = (short) (southStart + i);

            if (reverseWinding) {
                indexBuffer.put(v0).put(v1).put(v2);
            } else {
                indexBuffer.put(v1).put(v0).put(v2);
            }
        }

        Log.d("EGO", "index buffer limit: " + indexBuffer.limit());
        Log.d("EGO", "index buffer capacity: " + indexBuffer.capacity());

        indexBuffer.position(0);
    }

    @Override
    public void draw(float[] mvpMatrix) {
        // Before createProgram runs, programHandle and the looked-up handles are still 0.
        GLES20.glUseProgram(programHandle);

        // Culling keeps one side of each triangle according to its winding, so reverseWinding
        // decides which side of the sphere shows.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        enableVertexAttributes();

        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

        // GL reads indices from the buffer's current position, and limit is 3 indices per
        // triangle.
        indexBuffer.position(0);
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES,
                indexBuffer.limit(),
                GLES20.GL_UNSIGNED_SHORT,
                indexBuffer
        );

        disableVertexAttributes();
    }

    @Override
    public void createProgram() {
        // Both shader values come from the subclass and are passed with the context to
        // ShaderUtil.loadShader.
        vertexShaderHandle = ShaderUtil.loadShader(context, GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
        fragmentShaderHandle = ShaderUtil.loadShader(context, GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());

        programHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(programHandle, vertexShaderHandle);
        GLES20.glAttachShader(programHandle, fragmentShaderHandle);
        GLES20.glLinkProgram(programHandle);

        // The linked shaders must declare uMVPMatrix and vPosition; GL returns -1 for a name it
        // can't find.
        mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        positionHandle = GLES20.glGetAttribLocation(programHandle, "vPosition");
    }

    protected void enableVertexAttributes() {
        // 12 bytes, the same as the three 4-byte floats per vertex in vertexBuffer.
        final int vertexStride = Integer.BYTES * 3;

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(
                positionHandle,
                3,
                GLES20.GL_FLOAT,
                false,
                vertexStride,
                vertexBuffer
        );
        GLES20.glEnableVertexAttribArray(positionHandle);
    }

    protected abstract int getFragmentShaderCode();
    protected abstract int getVertexShaderCode();

    protected void disableVertexAttributes() {
        // Undoes enableVertexAttributes after the draw; overrides that enable extra arrays should
        // still call this.
        GLES20.glDisableVertexAttribArray(positionHandle);
    }
}
