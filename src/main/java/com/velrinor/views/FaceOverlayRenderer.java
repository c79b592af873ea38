/*
 * Draws one textured overlay, built from the eye_overlay drawable, on a GLSurfaceView using OpenGL
 * ES 1.x fixed-function calls. onSurfaceCreated sets the clear colour, blending and texture
 * filtering, and lets the overlay set up its GL resources. onSurfaceChanged then sets a
 * pixel-space projection, and onDrawFrame clears and redraws the overlay each frame.
 */
package com.velrinor.views;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.velrinor.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class FaceOverlayRenderer implements GLSurfaceView.Renderer {
	
	public float mAngleX;
	public float mAngleY;
	
	private boolean mTranslucentBackground;
	private float mAngle;
	private RenderableFrame faceOverlay;
	private Context context;
	
    public FaceOverlayRenderer(boolean useTranslucentBackground, Context context) {
        mTranslucentBackground = useTranslucentBackground;
        // The overlay is only built here; its GL setup waits for onSurfaceCreated, when a GL
        // context exists.
        faceOverlay = new RenderableFrame(R.drawable.eye_overlay);
        this.context = context;
    }


    public void onDrawFrame(GL10 gl) {
        gl.glEnable(GL10.GL_BLEND);
        // Source colour is added at full weight and the destination keeps (1 - source alpha) of
        // its colour, which suits textures whose colours are already multiplied by alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
        
        // Resets the modelview matrix each frame so transforms left by the previous frame's render
        // call do not build up.
        gl.glLoadIdentity();

		gl.glEnable(GL10.GL_TEXTURE_2D);			//Enable Texture Mapping
		gl.glDisable(GL10.GL_DEPTH_TEST);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    faceOverlay.render(gl, 10f, 10f, 0, 3f, 3f, true);
    }

    /**
     * Maps one unit to one pixel with y growing downward, because gluOrtho2D gets bottom = height
     * and top = 0. On a 1080x1920 surface, for example, the point (10,10) lands 10 pixels right of
     * and 10 below the top-left corner.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);

        //switch to the projection mode:
        gl.glMatrixMode(GL10.GL_PROJECTION);
        //set the identity matrix, resetting all transformations:
        gl.glLoadIdentity();
        
        //set up an orthographic view
        GLU.gluOrtho2D(gl, 0.0f, width, height, 0.0f);
        
        //switch back to the view matrix:
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }
    
    public void setAngle(float angle) {
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A translucent background clears to black with alpha 0 so whatever lies behind the
        // surface shows through; otherwise it clears to opaque white.
        if (mTranslucentBackground) {
            gl.glClearColor(0f, 0f, 0f, 0f);
        } else {
            gl.glClearColor(1f, 1f, 1f, 1f);
        }

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        //enable texture mapping
        gl.glEnable(GL10.GL_TEXTURE_2D);				//Enable Texture Mapping
        gl.glEnable(GL10.GL_BLEND);					//Enable the OpenGL Blending functionality 
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);	    
        
        //Linear filtering for textures
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        //initialize the model here:
        faceOverlay.initGL(gl, context);

    }
    

}
