/*
 * An applet that creates a SoftPhone when initialised and exposes it to callers; destroy does
 * nothing.
 */
package org.brilarex.softphone;

import java.applet.Applet;

public class LicoSoftphoneApplet extends Applet {

	private SoftPhone softPhone;
	
	public void init() {
		softPhone = new SoftPhone();
	}
	
	public SoftPhone getSoftPhone() {
		return softPhone;
	}
	
	public void destroy() {
	}

}
