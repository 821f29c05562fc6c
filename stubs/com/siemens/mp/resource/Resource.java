// Stand-in for the phone's Siemens API (com.siemens.mp), which no registry serves: only the
// member the game calls. The phone hands out its built-in icon for the centre key; here it is a
// blank icon of the size a Siemens command bar shows.
package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

public class Resource {
    private static final int ICON_SIZE = 12;

    public static Image getCenterKeyIcon(int kind) {
        return Image.createImage(ICON_SIZE, ICON_SIZE);
    }
}
