package shader;

import android.content.Context;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.log.Logger;

/**
 * Loads and compiles a shader kept as a raw resource.
 */
public final class ShaderUtil
{
	private ShaderUtil()
	{
	}

	/**
	 * The compiled shader's handle, 0 when it fails.
	 */
	public static int loadShader(Context context, int type, int resId)
	{
		String code;
		try (InputStream in = context.getResources().openRawResource(resId))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			code = new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			Logger.error("Could not read shader " + resId, e);
			return 0;
		}
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, code);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0)
		{
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}
}
