package org.brilarex.softphone;

import javax.swing.ImageIcon;

public class ImageUtil {

	/** The icon of an image on the class path of the owner's class. */
	public static ImageIcon createImageIcon(Object owner, String path) {
		// A relative path is resolved against the owner class's package; one starting with / is
		// resolved from the class path root.
		return new ImageIcon(owner.getClass().getResource(path));
	}
}
