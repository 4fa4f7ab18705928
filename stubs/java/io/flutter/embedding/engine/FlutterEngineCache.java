/*
 * Keeps engines by id in one process-wide cache; putting a null engine removes that id.
 */
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine cache: engines kept by id for activities to attach to.
 */
public class FlutterEngineCache {

    private static FlutterEngineCache instance;
    private final Map<String, FlutterEngine> engines = new HashMap<>();

    public static synchronized FlutterEngineCache getInstance() {
        if (instance == null) {
            instance = new FlutterEngineCache();
        }
        return instance;
    }

    public synchronized boolean contains(String engineId) {
        return engines.containsKey(engineId);
    }

    public synchronized FlutterEngine get(String engineId) {
        return engines.get(engineId);
    }

    public synchronized void put(String engineId, FlutterEngine engine) {
        if (engine == null) {
            engines.remove(engineId);
        } else {
            engines.put(engineId, engine);
        }
    }
}
