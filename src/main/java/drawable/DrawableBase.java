package drawable;

/**
 * Something the player's renderer draws with GL. pause and resume are hooks called when drawing
 * stops and starts again, not per frame.
 */
public abstract class DrawableBase
{
	/** Draws with the given model-view-projection matrix, on the GL thread. */
	public abstract void draw(float[] mvpMatrix);

	/** Compiles and links the GL program, on the GL thread once its surface exists. */
	public abstract void createProgram();

	/** Drawing is about to stop (the player pauses). */
	public void pause()
	{
	}

	/** Drawing goes on again (the player resumes). */
	public void resume()
	{
	}
}
