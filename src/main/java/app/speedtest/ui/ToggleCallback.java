/*
 * Hooks around an expand animation; ToggleAnimationListener calls onBeforeAnimate before
 * measuring.
 */
package app.speedtest.ui;

public interface ToggleCallback {
    void onBeforeAnimate();
    void onAfterAnimate();
}
