package app.texture;

import android.opengl.GLES20;

import media.TextureTypes;

import java.nio.FloatBuffer;

public abstract class BaseTexture {

  private FloatBuffer vertexBuffer;
  private int textureId;
  private int uniformLocation;
  private int attribLocation;

  public void initialize(FloatBuffer buffer, int programHandle) {
    vertexBuffer = buffer;

    int[] textureHandles = new int[1];
    GLES20.glGenTextures(1, textureHandles, 0);
    // A zero handle means no texture was generated, so binding and setup are skipped; textureId
    // then stays zero.
    if (textureHandles[0] != 0) {
      //Bind to texture in standard GLES
      this.bindTexture(textureHandles[0]);
      this.setupTexture(textureHandles[0]);
    }
    textureId = textureHandles[0];

    //Pass in the texture information
    uniformLocation = GLES20.glGetUniformLocation(programHandle, "uTexture");
    attribLocation = GLES20.glGetAttribLocation(programHandle, "vTexCoordinate");
  }

  public abstract void bindTexture(int id);

  public abstract void setupTexture(int textureHandle);

  public void onPause() {

  }

  public void onResume() {

  }

  public void draw() {
    //Pass in the texture coordinate information
    vertexBuffer.position(0);
    GLES20.glVertexAttribPointer(attribLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
    GLES20.glEnableVertexAttribArray(attribLocation);

    //Set the active texture unit to texture unit 1.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

    //Bind the texture to this unit.
    bindTexture(textureId);

    //Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 1.
    GLES20.glUniform1i(uniformLocation, 1);
  }

  public abstract int getTextureType();

  public int getDefaultTextureType() {
    return TextureTypes.DEFAULT;
  }

  public void disableVertexArray() {
    // Call after drawing to turn off the coordinate attribute enabled in draw.
    GLES20.glDisableVertexAttribArray(attribLocation);
  }
}
