package com.fenvaria.unblock;

import com.b12n.android.B12nApp;

/**
 * The application: builds the injector with the app's own bindings beside the b12n modules.
 */
public class App extends B12nApp {
    public App() {
        super(new AppModule());
    }
}
