/*
 * A static list of BaseActivity instances shared across the process, with no synchronization.
 */
package app.overlay;

import app.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class WindowRegistry {
    public static List<BaseActivity> windows=new ArrayList<>();
}
