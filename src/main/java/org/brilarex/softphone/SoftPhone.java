/*
 * A headless SIP client that writes the peers configuration and dials a fixed extension for a
 * given user part. The proxy and domain come from the softphone.outboundProxy and softphone.domain
 * system properties, read once when the object is created. call() rewrites the configuration,
 * creates one UserAgent on first use and keeps the invite request so terminate() can end it. Every
 * SipListener callback is empty, so registration and call events change no state here.
 */
package org.brilarex.softphone;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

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

public class SoftPhone implements SipListener {

    private UserAgent userAgent;
    private SipRequest sipRequest;
    private Logger logger;
    private String peersHome = Util.getHomeDir();
    /**
     * The system properties are read when the object is constructed; later changes to them are not
     * seen by this instance.
     */
    private String outboundProxy = System.getProperty("softphone.outboundProxy", "203.0.113.10");
    private String password = "<password>";
    private String domain = System.getProperty("softphone.domain", "203.0.113.10");
    private String userpart = "";

    public SoftPhone() {
        logger = new FileLogger(peersHome);
    }

    private void updateConf() {
    	// Rewrites the configuration files from the bundled defaults
		File xmlFile = new File(Util.getConfDir() + "/peers.xml");
		File xsdFile = new File(Util.getConfDir() + "/peers.xsd");
		xmlFile.delete();
		xsdFile.delete();

		List<String> xsdContent = Util.readTextFromJar("/resources/peers.xsd", MainFrame.class);
		List<String> xmlContent = Util.readTextFromJar("/resources/peers.xml", MainFrame.class);
		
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
        InetAddress localIp = getIPAddress();
        // A missing local address is only logged at debug level; setLocalInetAddress is skipped
        // and the configuration is still saved.
        if (localIp == null) {
            logger.debug("Registration failed because of null local ip");
        } else {
	        config.setLocalInetAddress(localIp);        	
        }
        
        try {
	        if ("".equals(outboundProxy.trim())) {
	        	config.setOutboundProxy(null);
	        } else {
	        	// The field itself is updated, so after the first call the prefix is already
	        	// present and is not added again.
	        	if (!outboundProxy.startsWith("sip")) {
	        		outboundProxy = "sip:" + outboundProxy;
	        	}
	        	SipURI sipURI = new SipURI(outboundProxy);
	        	config.setOutboundProxy(sipURI);        		
	        }
		} catch (SipUriSyntaxException e) {
			logger.error("sip uri syntax issue", e);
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
   
    public void call(String userPart) {
    	this.userpart = userPart;
        try {
        	updateConf();
        	if (userAgent == null) {
        		userAgent = new UserAgent(this, peersHome, logger);
        	}
			sipRequest = userAgent.invite("sip:3000" + "@" + domain, null);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (SipUriSyntaxException e) {
			e.printStackTrace();
		}
    }

    /**
     * Does nothing until the first call() creates a user agent; after that it ends the stored
     * request.
     */
    public void terminate() {
    	if (userAgent != null) {
    		userAgent.terminate(sipRequest);
    	}
    }
    
    /**
     * The next call() overwrites this value with its own argument.
     */
    public void setUserpart(String userpart) {
    	this.userpart = userpart;
    }
    
    public void incomingCall(SipRequest sipRequest, SipResponse provResponse) {
    }

    public void registering(SipRequest sipRequest) {
    }

    public void registerSuccessful(SipResponse sipResponse) {
    }

    public void registerFailed(SipResponse sipResponse) {
    }

    public void calleePickup(SipResponse sipResponse) {
    }

    public void ringing(SipResponse sipResponse) {
    }

    public void error(SipResponse sipResponse) {
    }

    public void remoteHangup(SipRequest sipRequest) {
    }

    public void dtmfEvent(RFC4733.DTMFEvent dtmfEvent, int duration) {
    }
    
}
