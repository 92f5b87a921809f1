// Stand-in for Flutter's PluginRegistry: the old registrar and the new-intent listener.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
  interface Registrar {
    BinaryMessenger messenger();
  }

  interface NewIntentListener {
    boolean onNewIntent(Intent intent);
  }
}
