/*
 * Does the part of the browser and of the web page for LicoSoftphoneApplet: the browser's Java plug-in creates the
 * applet and calls init(), the page's script calls getSoftPhone().call(user) and, when the user leaves the call,
 * terminate(); the browser calls destroy() when the page closes. The README gives the command that runs it.
 */
import org.brilarex.softphone.LicoSoftphoneApplet;

public class AppletPage {

    public static void main(String[] args) throws Exception {
        LicoSoftphoneApplet applet = new LicoSoftphoneApplet();
        applet.init();
        // Needs the user name as the first argument; run without one, this throws before any call
        // is made.
        applet.getSoftPhone().call(args[0]);
        System.out.println("In room 3000 as " + args[0] + ". Press Enter to hang up.");
        // Blocks until a byte arrives on standard input, so Enter ends the call.
        System.in.read();
        applet.getSoftPhone().terminate();
        applet.destroy();
        System.exit(0); // the browser closes, and its Java plug-in with it
    }
}
