/*
 * Adds texture mapping to the sphere mesh. It turns the parent's per-vertex latitudes and
 * longitudes into s,t coordinates, gives those and the linked program to a BaseTexture, and lets
 * that texture supply the shader values and bind its data around each draw.
 */
package sphere;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.texture.BaseTexture;

public class TexturedSphere extends BaseSphere {
    private final FloatBuffer textureCoordBuffer;
    private final BaseTexture texture;

    public TexturedSphere(Context context, boolean reverseWinding, float radius, int latitudeCount, int longitudeCount, BaseTexture texture) {
        super(context, reverseWinding, radius, latitudeCount, longitudeCount);

        this.texture = texture;

        ByteBuffer bb = ByteBuffer.allocateDirect(vertexCount * 2 * 4);
        bb.order(ByteOrder.nativeOrder());
        textureCoordBuffer = bb.asFloatBuffer();

        for (int i = 0; i < vertexCount; i++) {
            // s maps longitude [-PI, PI] onto [0, 1]; t gives the north pole 0, the equator 0.5
            // and the south pole 1.
            float tex_s = (longitudes[i]) / (2 * (float) Math.PI) + .5f;
            float tex_t = 1 - (latitudes[i] / (float) Math.PI + 0.5f);
            
            // Mirrors s to match the flipped triangle order, so s 0.25 becomes 0.75.
            if (reverseWinding)
                tex_s = 1-tex_s;

            textureCoordBuffer.put(tex_s);
            textureCoordBuffer.put(tex_t);
        }

        textureCoordBuffer.position(0);
    }

    @Override
    public void createProgram() {
        super.createProgram();

        // Must run after the base link, because the texture needs programHandle.
        texture.initialize(textureCoordBuffer, programHandle);
    }

    @Override
    public void pause() {
        // Texture hooks wrap the base pause/resume calls in mirrored order.
        texture.onPause();

        super.pause();
    }

    @Override
    public void resume() {
        super.resume();

        texture.onResume();
    }

    @Override
    protected void disableVertexAttributes() {
        texture.disableVertexArray();

        super.disableVertexAttributes();
    }

    @Override
    protected void enableVertexAttributes() {
        super.enableVertexAttributes();

        // The texture binds after the positions and before the base draw issues glDrawElements.
        texture.draw();
    }

    @Override
    protected int getFragmentShaderCode() {
        return texture.getTextureType();
    }

    @Override
    protected int getVertexShaderCode() {
        return texture.getDefaultTextureType();
    }
}
