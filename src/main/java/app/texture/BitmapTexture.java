/*
 * Creates a 2D GL texture holding one still image from a bitmap source when the base class
 * generates the texture handle. The image is loaded within the device's largest texture size and
 * uses nearest-neighbour sampling.
 */
package app.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import media.BitmapSource;
import media.TextureTypes;

public class BitmapTexture extends BaseTexture {

  private final BitmapSource source;

  public BitmapTexture(BitmapSource source) {
    this.source = source;
  }

  @Override
  public void setupTexture(int textureHandle){
    //Nearest-neighbour filtering, no smoothing
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

    int[] maxTextureSize = new int[1];
    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

    // The queried GL limit is handed to the source as the size bound for the bitmap it loads.
    Bitmap bitmap = this.source.loadBitmap(maxTextureSize[0]);
    if(bitmap != null) {
      // texImage2D copies the pixels into GL, so the bitmap can be recycled straight after; a null
      // bitmap leaves the texture without an image.
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
      bitmap.recycle();
    }
  }

  @Override
  public void bindTexture(int id) {
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
  }

  @Override
  public int getTextureType() {
    return TextureTypes.BITMAP;
  }
}
