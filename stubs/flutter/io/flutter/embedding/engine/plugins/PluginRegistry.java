// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry (the Flutter embedding
// is on no registry): the plugins added to an engine, one per class.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Attaches plugin to the engine (and to the activity, when one is attached); a second plugin of the same class is ignored. */
    void add(FlutterPlugin plugin);

    /** The plugin of that class added to the engine, or null. */
    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
