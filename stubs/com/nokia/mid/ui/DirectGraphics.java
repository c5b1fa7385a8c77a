// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member
// that the project calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

    // Fills the triangle in argbColor, blended over what is drawn by the colour's alpha byte.
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

}
