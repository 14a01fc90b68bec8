// Stand-in for the Cocos2d-x engine's GL view: the engine's renderer is not part of this
// project, so this is a plain GLSurfaceView that the activity puts in its content.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }
}
