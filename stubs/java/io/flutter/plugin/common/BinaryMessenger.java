package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's BinaryMessenger: the link a {@link MethodChannel} talks over.
 */
public interface BinaryMessenger {
}
