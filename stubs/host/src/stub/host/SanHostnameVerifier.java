// Stand-in for the phone's default host-name verifier (the JVM's HttpsURLConnection default says
// no to everything): accepts the host when the peer certificate's subject alternative names hold
// it, a DNS name (also "*.x" for one label) or, for an address, an IP entry. Installed by the start
// and the tests with HttpsURLConnection.setDefaultHostnameVerifier, never by app code.
package stub.host;

import java.net.InetAddress;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class SanHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
            if (cert.getSubjectAlternativeNames() == null) return false;
            boolean ip = host.matches("[0-9.]+") || host.contains(":");
            String h = host.toLowerCase(Locale.ROOT);
            for (List<?> san : cert.getSubjectAlternativeNames()) {
                int type = (Integer) san.get(0);
                String name = ((String) san.get(1)).toLowerCase(Locale.ROOT);
                if (ip && type == 7 && InetAddress.getByName(name).equals(InetAddress.getByName(h))) return true;
                if (!ip && type == 2 && (name.equals(h) || name.startsWith("*.") && h.endsWith(name.substring(1))
                        && h.indexOf('.') == h.length() - name.length() + 1)) return true;
            }
        } catch (SSLPeerUnverifiedException | CertificateParsingException | java.net.UnknownHostException e) {
            return false;
        }
        return false;
    }
}
