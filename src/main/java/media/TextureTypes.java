package media;

import se.torvatec.app.extern.R;

/**
 * The shaders of the texture kinds (raw resource ids): the vertex shader, and the fragment shaders
 * of a bitmap and of a video (external OES) texture.
 */
public final class TextureTypes
{
	public static final int DEFAULT = R.raw.ego_vertex;
	public static final int BITMAP = R.raw.ego_bitmap;
	public static final int VIDEO = R.raw.ego_video;
}
