/*
 * A plain stand-in for a PBX's conference rooms (such as Asterisk's), so that the softphone can be tried on this
 * machine. It answers over UDP on 127.0.0.1 what the phone sends: REGISTER with a Digest challenge, INVITE to a
 * room it serves, ACK and BYE. It mixes no audio. A line on its standard input ends every call in progress with a
 * BYE of its own, as when the room closes. It prints one line for each request and the status it answered.
 *
 * Usage: java stubs/ConferenceServer.java [port] [password] [room...]   (defaults: 5060, no password, room 3000)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConferenceServer {

    static final String REALM = "conference";
    /**
     * One random nonce serves the whole run for every REGISTER and is never expired, whereas a SIP
     * registrar normally issues fresh nonces per challenge.
     */
    static final String NONCE = Long.toHexString(new Random().nextLong());
    static DatagramSocket socket;
    static DatagramSocket media;
    static String password;
    static List<String> rooms;
    static Map<String, Call> calls = new ConcurrentHashMap<>();
    static Set<String> answered = ConcurrentHashMap.newKeySet();

    /** A call in progress: what the room needs to end it with a BYE. */
    record Call(String target, String room, String phone, SocketAddress address) {}

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5060;
        password = args.length > 1 ? args[1] : "";
        rooms = args.length > 2 ? Arrays.asList(args).subList(2, args.length) : List.of("3000");
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        media = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.out.println("conference server on 127.0.0.1:" + port + ", rooms " + rooms);
        Thread closer = new Thread(ConferenceServer::closeRoomsOnInput);
        closer.setDaemon(true);
        closer.start();
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (!text.isBlank()) {
                handle(text, packet.getSocketAddress());
            }
        }
    }

    static void handle(String text, SocketAddress address) throws IOException {
        String[] lines = text.split("\r\n\r\n", 2)[0].split("\r\n");
        String[] start = lines[0].split(" ");
        if (start[0].startsWith("SIP/")) {
            answered.add(header(lines, "Call-ID"));
            System.out.println("answered " + lines[0].substring(8) + " to " + header(lines, "CSeq"));
            return;
        }
        String method = start[0];
        String status;
        switch (method) {
            case "REGISTER":
                String authorization = header(lines, "Authorization");
                status = authorization == null ? "401 Unauthorized"
                        : digestMatches(authorization) ? "200 OK" : "403 Forbidden";
                String extra = status.startsWith("401")
                        ? "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\"\r\n"
                        : status.startsWith("200") ? copy(lines, "Contact", "Expires") : "";
                reply(lines, status, extra, "", address);
                break;
            case "INVITE":
                String room = user(start[1]);
                if (!rooms.contains(room)) {
                    status = "404 Not Found";
                    reply(lines, status, "", "", address);
                    break;
                }
                status = "200 OK";
                String contact = "<sip:" + room + "@127.0.0.1:" + socket.getLocalPort() + ">";
                String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=conference\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                        + "m=audio " + media.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
                reply(lines, "100 Trying", "", "", address);
                reply(lines, "180 Ringing", "", "", address);
                // The 200 OK to an INVITE is sent just once. A SIP server over UDP would
                // retransmit it until the ACK arrives.
                reply(lines, status, "Contact: " + contact + "\r\nContent-Type: application/sdp\r\n", sdp, address);
                String callId = header(lines, "Call-ID");
                calls.put(callId, new Call(header(lines, "Contact").replaceAll(".*<(.*)>.*", "$1"),
                        withTag(header(lines, "To"), callId), header(lines, "From"), address));
                break;
            case "ACK":
                status = "-";
                break;
            case "BYE":
                status = "200 OK";
                calls.remove(header(lines, "Call-ID"));
                reply(lines, status, "", "", address);
                break;
            default:
                status = "501 Not Implemented";
                reply(lines, status, "", "", address);
        }
        System.out.println(method + " " + start[1] + " from " + user(header(lines, "From")) + " -> " + status);
    }

    /** Each line on standard input closes the rooms: every call in progress gets a BYE. */
    static void closeRoomsOnInput() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            while (in.readLine() != null) {
                for (Map.Entry<String, Call> entry : calls.entrySet()) {
                    Call call = calls.remove(entry.getKey());
                    String bye = "BYE " + call.target() + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort()
                            + ";branch=z9hG4bK" + Long.toHexString(new Random().nextLong())
                            + "\r\nMax-Forwards: 70\r\nFrom: " + call.room() + "\r\nTo: " + call.phone()
                            + "\r\nCall-ID: " + entry.getKey() + "\r\nCSeq: 1 BYE\r\nContent-Length: 0\r\n\r\n";
                    System.out.println("BYE " + call.target() + " to " + user(call.phone()) + " (room closing)");
                    // sent again every half second until answered, as a request over UDP is
                    for (int i = 0; i < 7 && !answered.contains(entry.getKey()); i++) {
                        send(bye, call.address());
                        Thread.sleep(500);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    static boolean digestMatches(String authorization) throws IOException {
        Map<String, String> params = new HashMap<>();
        Matcher matcher = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(authorization);
        while (matcher.find()) {
            params.put(matcher.group(1), matcher.group(2));
        }
        // Any username passes if the response matches the single password. qop and cnonce are not
        // used, so only the digest form without qop verifies here, unlike servers that accept
        // qop=auth.
        String ha1 = md5(params.get("username") + ":" + REALM + ":" + password);
        String ha2 = md5("REGISTER:" + params.get("uri"));
        return md5(ha1 + ":" + NONCE + ":" + ha2).equals(params.get("response"));
    }

    /** An answer with the request's Via, From, To, Call-ID and CSeq; a call's answers but 100 tag the To. */
    static void reply(String[] request, String status, String extra, String body, SocketAddress address)
            throws IOException {
        String headers = copy(request, "Via", "From", "To", "Call-ID", "CSeq");
        if (request[0].startsWith("INVITE") && !status.startsWith("100")) {
            String to = header(request, "To");
            headers = headers.replace("To: " + to + "\r\n", "To: " + withTag(to, header(request, "Call-ID")) + "\r\n");
        }
        send("SIP/2.0 " + status + "\r\n" + headers + extra + "Content-Length: " + body.length() + "\r\n\r\n" + body,
                address);
    }

    static void send(String message, SocketAddress address) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, address));
    }

    /** The request's header lines of those names, in their order, normalised to "Name: value". */
    static String copy(String[] lines, String... names) {
        StringBuilder copied = new StringBuilder();
        for (String line : lines) {
            int colon = line.indexOf(':');
            for (String name : names) {
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                    copied.append(name).append(": ").append(line.substring(colon + 1).trim()).append("\r\n");
                }
            }
        }
        return copied.toString();
    }

    static String header(String[] lines, String name) {
        String line = copy(lines, name);
        return line.isEmpty() ? null : line.substring(name.length() + 2, line.indexOf("\r\n"));
    }

    static String withTag(String to, String callId) {
        return to.contains(";tag=") ? to : to + ";tag=" + Integer.toHexString(callId.hashCode());
    }

    static String user(String uri) {
        return uri.replaceAll(".*sips?:([^@;>]*)@.*", "$1");
    }

    static String md5(String text) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return String.format("%032x", new BigInteger(1, digest.digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
