/*
 * Callback that receives the scrolled view with its new and previous x and y offsets.
 */
package me.sonar.android.customviews;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView observableScrollView, int x, int y, int oldX, int oldY);
}
