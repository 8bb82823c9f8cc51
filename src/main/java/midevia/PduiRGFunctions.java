package midevia;

import javax.swing.ImageIcon;

// SKELETON
public class PduiRGFunctions {
	public static ImageIcon getImageIcon(String name) { throw new UnsupportedOperationException(); }
}
