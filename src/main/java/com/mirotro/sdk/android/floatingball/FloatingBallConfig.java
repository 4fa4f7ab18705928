package com.mirotro.sdk.android.floatingball;

/**
 * Placement and behaviour of the float ball. A fixed initial position (in px) wins over the
 * ratio of the screen size when it is 0 or more.
 */
public class FloatingBallConfig {
    private static final FloatingBallConfig DEFAULT = new FloatingBallConfig();

    private final int initialX = -1;
    private final int initialY = -1;
    private final float initialXRatio = 0f;
    private final float initialYRatio = 0.3f;
    private final boolean autoStickToEdge = true;
    private final boolean autoHide = true;
    private final boolean useSafeAreaLimit = true;

    public static FloatingBallConfig getDefault() {
        return DEFAULT;
    }

    public int getInitialX() {
        return initialX;
    }

    public int getInitialY() {
        return initialY;
    }

    public float getInitialXRatio() {
        return initialXRatio;
    }

    public float getInitialYRatio() {
        return initialYRatio;
    }

    /** Released away from the hide zone, the ball glides to the nearest edge. */
    public boolean isAutoStickToEdge() {
        return autoStickToEdge;
    }

    /** 2.5 s after sticking, the ball hides half of itself behind the edge. */
    public boolean isAutoHide() {
        return autoHide;
    }

    /** Keeps the ball out of the status bar and display cutouts. */
    public boolean isUseSafeAreaLimit() {
        return useSafeAreaLimit;
    }
}
