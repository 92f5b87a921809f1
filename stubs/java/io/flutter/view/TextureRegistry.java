// Stand-in for Flutter's TextureRegistry: the engine hands out SurfaceTextures with ids.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
  SurfaceTextureEntry createSurfaceTexture();

  interface SurfaceTextureEntry {
    SurfaceTexture surfaceTexture();

    long id();
  }
}
