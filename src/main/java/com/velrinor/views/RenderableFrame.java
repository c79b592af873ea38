package com.velrinor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A drawable resource shown as a texture on a quad, drawn with OpenGL ES 1.0.
 */
public class RenderableFrame {

	// A unit quad as a triangle strip, and the texture corners on it
	private static final float[] VERTICES = {
			0f, 0f, 0f,
			1f, 0f, 0f,
			0f, 1f, 0f,
			1f, 1f, 0f };
	/**
	 * The bitmap's first row (t = 0) maps onto the y = 0 edge, so the image's top sits at y.
	 */
	private static final float[] TEXTURE_COORDINATES = {
			0f, 0f,
			1f, 0f,
			0f, 1f,
			1f, 1f };

	private int drawableId;
	/**
	 * The texture name is only valid in the GL context initGL ran in. A new surface needs initGL
	 * again.
	 */
	private int[] textures = new int[1];
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;

	public RenderableFrame(int drawableId) {
		this.drawableId = drawableId;
		vertexBuffer = toFloatBuffer(VERTICES);
		textureBuffer = toFloatBuffer(TEXTURE_COORDINATES);
	}

	/**
	 * Loads the drawable into a texture. Call when the GL surface is created.
	 */
	public void initGL(GL10 gl, Context context) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		// GL_LINEAR avoids the mipmapped default minifying filter. Without mipmaps that default
		// would leave the texture incomplete.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL holds its own copy after the upload, so the bitmap can go.
		bitmap.recycle();
	}

	/**
	 * Draws the quad with its top left corner at (x, y, z), width by height in size.
	 * @param textured whether to draw the texture on the quad, or the quad in the current colour
	 */
	public void render(GL10 gl, float x, float y, float z, float width, float height, boolean textured) {
		// Push and pop leave the caller's matrix as it was.
		gl.glPushMatrix();
		gl.glTranslatef(x, y, z);
		gl.glScalef(width, height, 1f);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		if (textured) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		}
		// 12 floats / 3 = 4 vertices, the two triangles of the quad.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES.length / 3);
		if (textured) {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		gl.glPopMatrix();
	}

	private static FloatBuffer toFloatBuffer(float[] values) {
		// 4 bytes per float. GL reads direct buffers in native byte order, outside the Java heap.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(values.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
		floatBuffer.put(values);
		// Rewinds after put so GL reads from the first value.
		floatBuffer.position(0);
		return floatBuffer;
	}
}
