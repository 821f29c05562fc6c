// Stand-in for the phone's Siemens API (com.siemens.mp), which no registry serves: a command
// that also carries an icon for the centre key. The emulator's command bar shows labels only, so
// the icon is kept but not drawn.
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Command extends javax.microedition.lcdui.Command {
    private final Image icon;

    public Command(String label, int commandType, int priority, Image icon) {
        super(label, commandType, priority);
        this.icon = icon;
    }
}
