/*
 * A Swing window that registers a SIP user agent, dials a conference room and shows progress in
 * one status label. The constructor builds the UI and starts a thread that queues register() on
 * the event thread. The registerSuccessful callback then starts another thread that runs call().
 * Both register() and call() first run updateConf(), which rebuilds the peers configuration from
 * bundled resources and the constructor's settings. The shared userAgent, and the sipRequest
 * returned by the invite, let processCallEnd() terminate the call and then exit or dispose.
 * processCallEnd() is reached from the button or from closing the window.
 */
package org.brilarex.softphone;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import net.sourceforge.peers.Config;
import net.sourceforge.peers.FileLogger;
import net.sourceforge.peers.Logger;
import net.sourceforge.peers.XmlConfig;
import net.sourceforge.peers.rtp.RFC4733;
import net.sourceforge.peers.sip.core.useragent.SipListener;
import net.sourceforge.peers.sip.core.useragent.UserAgent;
import net.sourceforge.peers.sip.syntaxencoding.SipURI;
import net.sourceforge.peers.sip.syntaxencoding.SipUriSyntaxException;
import net.sourceforge.peers.sip.transport.SipRequest;
import net.sourceforge.peers.sip.transport.SipResponse;

public class MainFrame extends javax.swing.JFrame implements SipListener {

    private UserAgent userAgent;
    /**
     * Holds the request from the last successful invite and stays null until then;
     * processCallEnd() passes it to terminate.
     */
    private SipRequest sipRequest;
    private Logger logger;
    private String peersHome = Util.getHomeDir();
    /**
     * updateConf() rewrites this field with a "sip:" prefix, so later rewrites of the config see
     * the prefix and do not add it twice.
     */
    private String outboundProxy = "";
    private String password = "";
    private String domain = "";
    private String userpart = "";
    private String confRoomName = "";
    private ImageIcon callIcon = ImageUtil.createImageIcon(this, "/images/call.png");
    private ImageIcon hangupIcon = ImageUtil.createImageIcon(this, "/images/call-cancel.png");
    /**
     * When true, ending the call exits the JVM; otherwise only this frame is disposed.
     */
    private boolean exitOnClose = false;

    /** Creates new form MainFrame */
    public MainFrame(String outboundProxy, String password, String domain, 
    		String confRoomName, String userpart, boolean exitOnClose) {
        initComponents();
        this.userpart = userpart;
        this.outboundProxy = outboundProxy;
        this.password = password;
        this.confRoomName = confRoomName;
        this.domain = domain;
        this.exitOnClose = exitOnClose;
        this.logger = new FileLogger(peersHome);
        // The button stays disabled until registerSuccessful enables it, and registerFailed
        // disables it again.
        callEndButton.setEnabled(false);
        callEndButton.setIcon(hangupIcon);
        infoField.setText("Please wait ...");
        infoField.setBackground(java.awt.Color.WHITE);
        mainPanel.setBackground(java.awt.Color.WHITE);
        infoField.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        infoField.setForeground(new java.awt.Color(0, 131, 0));
		infoField.setFont(new java.awt.Font("Dialog", java.awt.Font.ITALIC, 18));

        // Registration starts on a separate thread so the constructor returns first; register()
        // itself hands the work back to the event thread.
        Thread t = new Thread() {
        	public void run() {
        		register();
        	}
        };

        t.start();
    }

    private void updateConf() {
    	// Rewrites the configuration files from the bundled defaults
		File xmlFile = new File(Util.getConfDir() + "/peers.xml");
		File xsdFile = new File(Util.getConfDir() + "/peers.xsd");
		// The existing files are deleted and rewritten from the jar on every call, so earlier
		// edits on disk are replaced.
		xmlFile.delete();
		xsdFile.delete();

		List<String> xsdContent = Util.readTextFromJar("/resources/peers.xsd", MainFrame.class);
		List<String> xmlContent = Util.readTextFromJar("/resources/peers.xml", MainFrame.class);
		
		// Each resource line is joined with a trailing newline, so the lines "a" and "b" become
		// "a\nb\n".
		String xsd = "";
		for (String line : xsdContent) {
			xsd += line + "\n";
		}
		
		String xml = "";
		for (String line : xmlContent) {
			xml += line + "\n";
		}
		
		Util.writeTextFile(Util.getConfDir() + "/peers.xsd", xsd);
		Util.writeTextFile(Util.getConfDir() + "/peers.xml", xml);
		
        // updates the userpart, domain and password in the configuration file
        Config config = new XmlConfig(peersHome + File.separator + "conf" + File.separator + "peers.xml", logger);
        config.setUserPart(userpart);
        config.setDomain(domain);
        config.setPassword(password);
        // When no usable address is found, the status shows a failure, setLocalInetAddress is
        // skipped and saving still continues.
        InetAddress localIp = getIPAddress();
        if (localIp == null) {
        	infoField.setText("Registration Failed");
        } else {
	        config.setLocalInetAddress(localIp);        	
        }
        
        try {
	        // A blank or whitespace-only proxy clears the outbound proxy. Otherwise a missing
	        // scheme is added, e.g. "proxy.example.org:5060" becomes "sip:proxy.example.org:5060",
	        // and values already starting with "sip" are kept as they are.
	        if ("".equals(outboundProxy.trim())) {
	        	config.setOutboundProxy(null);
	        } else {
	        	if (!outboundProxy.startsWith("sip")) {
	        		outboundProxy = "sip:" + outboundProxy;
	        	}
	        	SipURI sipURI = new SipURI(outboundProxy);
	        	config.setOutboundProxy(sipURI);        		
	        }
		} catch (SipUriSyntaxException e) {
			logger.error("sip uri syntax issue", e);
			// On a bad URI the method returns before save(), so the freshly written defaults stay
			// on disk.
			return;
		}
        config.save();
    }

	private InetAddress getIPAddress() {
		String ip;
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements())
            {
                NetworkInterface networkInterface = e.nextElement();
                Enumeration<InetAddress> f = networkInterface.getInetAddresses();
                while (f.hasMoreElements())
                {
                    InetAddress inetAddress = f.nextElement();
                    ip = inetAddress.toString();
                    if (!ip.equals("/127.0.0.1") && ip.indexOf(".") > 0) {
                    	return inetAddress;
                    }
                }
            }
        } catch (SocketException e) {
            logger.error("socket exception", e);
            return null;
        }
    	return null;
	}
   
    public void call() {
        try {
        	updateConf();
        	if (userAgent == null) {
        		userAgent = new UserAgent(this, peersHome, logger);
        	}
			sipRequest = userAgent.invite("sip:" + confRoomName + "@" + domain, null);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (SipUriSyntaxException e) {
			e.printStackTrace();
		}
    }

    public void incomingCall(SipRequest sipRequest, SipResponse provResponse) {
    }

    public void registering(SipRequest sipRequest) {
    	infoField.setText("Registering ...");
    }

    /**
     * Pauses one second on the calling thread before enabling hang-up; the call itself starts on a
     * new thread.
     */
    public void registerSuccessful(SipResponse sipResponse) {
    	infoField.setText("Ready. Calling conference ...");
    	try {
			Thread.sleep(1000);
		} catch (Exception ex) {
			
		}
        callEndButton.setEnabled(true);
        Thread t = new Thread() {
        	public void run() {
        		call();
        	}
        };
        
        t.start();
        
    }

    public void registerFailed(SipResponse sipResponse) {
        callEndButton.setEnabled(false);
    }

    public void calleePickup(SipResponse sipResponse) {
    }

    public void ringing(SipResponse sipResponse) {
    	infoField.setText("Ringing ...");
    }

    /**
     * Appends the full response text after the error prefix.
     */
    public void error(SipResponse sipResponse) {
        infoField.setText("ERROR ..." + sipResponse.toString());
    }

    public void remoteHangup(SipRequest sipRequest) {
    	infoField.setText("Remote Hangup ...");
    }

    public void dtmfEvent(RFC4733.DTMFEvent dtmfEvent, int duration) {
    }
    
    /**
     * The whole sequence runs on the event thread, and a UserAgent is created and registered only
     * once, so later calls just rewrite the config and reset the status text.
     */
    private void register() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	updateConf();
                infoField.setText("Registering ...");
            	if (userAgent == null) {
                    try {
						userAgent = new UserAgent(MainFrame.this, peersHome, logger);
						userAgent.register();
					} catch (Exception ex) {
						ex.printStackTrace();
						infoField.setText("ERROR: Cannot call conference");
					}        		
            	}
            }
        });
    }
    
    /**
     * Does nothing until a user agent exists.
     */
    private void sendDtmf(char digit) {
       	if (userAgent != null) {
       		userAgent.getMediaManager().sendDtmf(digit);
       	}
    }

    /**
     * Queued on the event thread. If no user agent was ever created nothing happens, so the button
     * leaves the frame open.
     */
    public void processCallEnd() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               	if (userAgent != null) {
               		userAgent.terminate(sipRequest);
                    try {
                        infoField.setText("Exiting ....");
	               		// Exiting ends the whole JVM, as the standalone main requests; otherwise
	               		// only this window is released.
	               		if (exitOnClose) {
	               			System.exit(0);
	               		} else {
	               			dispose();
	               		}
                    } catch (Exception ex) {
                    	
                    }
               	}
            }
        });
    }    

    /**
     * Puts a title at the top, the status label in the centre of mainPanel, and a right-aligned
     * panel holding the single call-end button at the bottom.
     */
    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        infoField = new javax.swing.JLabel();
        titleLabel = new javax.swing.JLabel();
        cPanel = new javax.swing.JPanel();
        callEndButton = new javax.swing.JButton();

        // Closing the window disposes the frame by this default, in addition to the hang-up run by
        // the listener.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        mainPanel.setForeground(new java.awt.Color(0, 131, 0));
        mainPanel.setFont(new java.awt.Font("Ubuntu", java.awt.Font.BOLD, 14));
        mainPanel.setLayout(new java.awt.BorderLayout());

        infoField.setText("Ready");
        mainPanel.add(infoField, java.awt.BorderLayout.CENTER);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        titleLabel.setText("Conference Call");
        getContentPane().add(titleLabel, java.awt.BorderLayout.PAGE_START);

        cPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        callEndButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                callEndButtonActionPerformed(evt);
            }
        });
        cPanel.add(callEndButton);

        getContentPane().add(cPanel, java.awt.BorderLayout.PAGE_END);

    }

    /**
     * The hang-up work moves to a new thread, which then queues it back on the event thread
     * through processCallEnd().
     */
    private void callEndButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Thread t = new Thread() {
        	public void run() {
        		processCallEnd();
        	}
        };
        
        t.start();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        
        Thread t = new Thread() {
        	public void run() {
        		processCallEnd();
        	}
        };
        
        t.start();
    }

    /**
     * Expects five arguments in this order: outbound proxy, password, domain, conference room,
     * user part. With fewer, an ArrayIndexOutOfBoundsException is thrown on the event thread.
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MainFrame frame = new MainFrame(args[0], args[1], args[2], args[3], args[4], true);
                frame.pack();
                frame.setSize(320, frame.getHeight()); // room for the longer states
                frame.setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify
    private javax.swing.JPanel cPanel;
    private javax.swing.JButton callEndButton;
    private javax.swing.JLabel infoField;
    private javax.swing.JLabel titleLabel;
    private javax.swing.JPanel mainPanel;
    // End of variables declaration
}
