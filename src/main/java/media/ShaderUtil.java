package media;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import drawable.DrawableBase;

/**
 * The player's GL renderer: draws the source's sphere from its centre, turned by yaw and pitch
 * (degrees), with the field of view divided by the scale.
 */
public class ShaderUtil implements GLSurfaceView.Renderer
{
	private static final float FIELD_OF_VIEW = 75f;

	private final MediaSource source;
	private final DisplayMetrics metrics;
	private final float[] projection = new float[16];
	private final float[] view = new float[16];
	private final float[] mvp = new float[16];
	private DrawableBase drawable;
	private float aspect = 1f;
	private volatile float yaw;
	private volatile float pitch;
	private volatile float scale = 1f;
	private volatile float textSize;
	private volatile boolean fullscreen;

	public ShaderUtil(MediaSource source, DisplayMetrics metrics)
	{
		this.source = source;
		this.metrics = metrics;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config)
	{
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		drawable = source.createDrawable();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height)
	{
		GLES20.glViewport(0, 0, width, height);
		aspect = height > 0 ? (float) width / height : 1f;
	}

	@Override
	public void onDrawFrame(GL10 unused)
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		Matrix.perspectiveM(projection, 0, FIELD_OF_VIEW / scale, aspect, 0.1f, 10f);
		getViewMatrix(view);
		Matrix.multiplyMM(mvp, 0, projection, 0, view, 0);
		if (drawable != null)
		{
			drawable.draw(mvp);
		}
	}

	/**
	 * The view matrix of the current turn: pitch about the x axis after yaw about the y axis.
	 */
	public void getViewMatrix(float[] out)
	{
		Matrix.setRotateM(out, 0, pitch, 1f, 0f, 0f);
		Matrix.rotateM(out, 0, yaw, 0f, 1f, 0f);
	}

	/**
	 * Turns the view by a drag of dx, dy pixels: a drag across the screen's width turns it half
	 * round; pitch stays within straight up and straight down.
	 */
	public void rotateBy(float dx, float dy)
	{
		float degreesPerPixel = 180f / Math.max(1, metrics.widthPixels) / scale;
		yaw = (yaw - dx * degreesPerPixel) % 360f;
		pitch = Math.max(-90f, Math.min(90f, pitch - dy * degreesPerPixel));
	}

	public float getYaw()
	{
		return yaw;
	}

	public float getPitch()
	{
		return pitch;
	}

	public void setFullscreen(boolean fullscreen)
	{
		this.fullscreen = fullscreen;
	}

	public float getTextSize()
	{
		return textSize;
	}

	public void setTextSize(float textSize)
	{
		this.textSize = textSize;
	}

	public float getScale()
	{
		return scale;
	}

	public void setScale(float scale)
	{
		this.scale = scale;
	}
}
