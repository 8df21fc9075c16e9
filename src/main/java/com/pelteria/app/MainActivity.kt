/*
 * Hosts the Flutter UI in a fragment-capable activity, registers the generated plugins with its
 * engine, then requests the latest Maps renderer and receives the result through its own callback.
 */
package com.pelteria.app

import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterFragmentActivity(), OnMapsSdkInitializedCallback {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The renderer actually granted arrives in onMapsSdkInitialized, which does nothing with
        // it.
        MapsInitializer.initialize(applicationContext, MapsInitializer.Renderer.LATEST, this)
    }

    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        // SDK inizializzato correttamente
    }
}
