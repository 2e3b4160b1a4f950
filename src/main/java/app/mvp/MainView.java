/*
 * Display contract driven by the presenter: mode text, switch state and light reading. isVisible
 * decides whether updates animate.
 */
package app.mvp;

import androidx.annotation.Nullable;

public interface MainView {
    boolean isVisible();

    void refreshView();

    void setSwitchState(boolean isOn, boolean animation);

    void setPresenter(Presenter presenter);

    void showCurrentMode(@Nullable String description, boolean animation);

    void showLightValue(int value);
}
