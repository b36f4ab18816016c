package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

// Stand-in for the phone maker's full-screen canvas, which no registry serves: a MIDP 2.0 Canvas
// that covers the whole screen. GameCanvas uses only this constructor and what Canvas has.

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
