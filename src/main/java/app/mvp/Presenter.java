/*
 * Marker interface with no members, the type MainView.setPresenter accepts.
 */
package app.mvp;

public interface Presenter {

}
