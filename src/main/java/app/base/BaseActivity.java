/*
 * Base activity that adds itself to WindowRegistry.windows once created and removes itself on
 * destruction, so the registry holds only activities that have not been destroyed.
 */
package app.base;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.overlay.WindowRegistry;

public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowRegistry.windows.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WindowRegistry.windows.remove(this);
    }
}
