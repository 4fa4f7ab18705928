package io.flutter.embedding.android;

/**
 * Stand-in for the Flutter engine's FlutterActivityLaunchConfigs (background mode only).
 */
public class FlutterActivityLaunchConfigs {

    public enum BackgroundMode {
        opaque,
        transparent
    }
}
