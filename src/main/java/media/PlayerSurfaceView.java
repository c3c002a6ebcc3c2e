package media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The GL view the player draws in; a drag turns the view.
 */
public class PlayerSurfaceView extends GLSurfaceView
{
	private ShaderUtil renderer;
	private float lastX;
	private float lastY;

	public PlayerSurfaceView(Context context)
	{
		super(context);
		setEGLContextClientVersion(2);
	}

	@Override
	public void setRenderer(Renderer renderer)
	{
		super.setRenderer(renderer);
		this.renderer = renderer instanceof ShaderUtil ? (ShaderUtil) renderer : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && renderer != null)
		{
			renderer.rotateBy(event.getX() - lastX, event.getY() - lastY);
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
