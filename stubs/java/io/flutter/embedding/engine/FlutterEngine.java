// Stand-in for the Flutter engine, which no registry serves. It keeps the plugins added to it
// (getPlugins().add attaches each), the messenger their channels register on, SurfaceTextures for
// the texture registry, and the activity: attachToActivity and onNewIntent are the host's part.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
  private final Context applicationContext;
  private final BinaryMessenger dartExecutor = new BinaryMessenger();
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();
  private Activity activity;
  private int nextTextureId;

  private final TextureRegistry textureRegistry = () -> {
    final long id = nextTextureId;
    final SurfaceTexture texture = new SurfaceTexture(nextTextureId++);
    return new TextureRegistry.SurfaceTextureEntry() {
      @Override
      public SurfaceTexture surfaceTexture() {
        return texture;
      }

      @Override
      public long id() {
        return id;
      }

      // Here release only frees the SurfaceTexture, while Flutter's entry also unregisters the
      // texture id from the engine.
      @Override
      public void release() {
        texture.release();
      }
    };
  };

  private final ActivityPluginBinding activityBinding = new ActivityPluginBinding() {
    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
      newIntentListeners.add(listener);
    }
  };

  public FlutterEngine(Context context) {
    applicationContext = context.getApplicationContext();
  }

  public BinaryMessenger getDartExecutor() {
    return dartExecutor;
  }

  public TextureRegistry getTextureRegistry() {
    return textureRegistry;
  }

  /** The engine is its own plugin registry here. */
  public FlutterEngine getPlugins() {
    return this;
  }

  public void add(FlutterPlugin plugin) {
    plugins.add(plugin);
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(applicationContext, this));
    if (activity != null && plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  public void attachToActivity(Activity activity) {
    this.activity = activity;
    for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }
  }

  public void onNewIntent(Intent intent) {
    for (PluginRegistry.NewIntentListener listener : new ArrayList<>(newIntentListeners)) {
      listener.onNewIntent(intent);
    }
  }
}
