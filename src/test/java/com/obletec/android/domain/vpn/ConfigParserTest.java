/*
 * Feeds OpenVPN-style config text through ConfigParser and checks the VpnProfile it converts to,
 * including defaults and the configs it refuses. parse calls parseConfig and then convertProfile
 * on one parser, in that order. A further check runs CIDRIP normalisation under an Arabic locale
 * and restores the default afterwards.
 */
package com.obletec.android.domain.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ConfigParser reads the options the service needs, skips comments, refuses a config without a remote. */
@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {
    private static VpnProfile parse(String config) throws Exception {
        final ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config));
        return parser.convertProfile();
    }

    @Test
    public void readsOptionsAndSkipsComments() throws Exception {
        // Lines starting with "#" or ";" are skipped even when they hold a remote. Leading spaces
        // are allowed. The first remote wins over the later one, and remote's third field is the
        // protocol.
        final VpnProfile profile = parse("client\n# remote commented.example 1\n; remote other.example 2\n\n"
                + "  remote lu.vpn.example 443 tcp\nremote second.example 1195\ndev tun\n"
                + "ca ca-cert.pem\ncert client_1.cert\nkey client_1.key\ntls-auth ta.key 1\n");
        assertEquals("lu.vpn.example", profile.mRemoteHost);
        assertEquals(443, profile.mRemotePort);
        assertEquals("tcp", profile.mProtocol);
        assertEquals("ca-cert.pem", profile.mCaFilename);
        assertEquals("client_1.cert", profile.mClientCertFilename);
        assertEquals("client_1.key", profile.mClientKeyFilename);
        assertEquals("ta.key", profile.mTLSAuthFilename);
        // The key direction given after the file name in tls-auth is kept as a string.
        assertEquals("1", profile.mTLSAuthKeyDirection);

        // A remote with only a host falls back to the profile's default port and protocol.
        final VpnProfile defaults = parse("remote us.vpn.example\n");
        assertEquals(VpnProfile.DEFAULT_PORT, defaults.mRemotePort);
        assertEquals(VpnProfile.DEFAULT_PROTOCOL, defaults.mProtocol);
    }

    @Test
    public void refusesAConfigWithoutAUsableRemote() throws Exception {
        // Refused cases: a remote only inside a comment, remote with no host, and a port that is
        // not a number.
        for (String config : new String[] {"client\nca ca-cert.pem\n# remote x.example\n", "remote\n", "remote x.example port\n"}) {
            try {
                parse(config);
                fail("accepted: " + config);
            } catch (ConfigParser.ConfigParseError expected) {
                // refused
            }
        }
    }

    /** A route normalised to its network keeps Latin digits under a locale with other digits. */
    @Test
    public void normalisedRouteKeepsLatinDigits() {
        final Locale locale = Locale.getDefault();
        // ar-EG formats numbers with Arabic-Indic digits by default, so formatting that uses the
        // default locale would change the route string.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            final CIDRIP route = new CIDRIP("10.1.2.3", 24);
            assertTrue(route.normalise());
            assertEquals("10.1.2.0/24", route.toString());
        } finally {
            // The default is restored so later tests in the same JVM keep their locale.
            Locale.setDefault(locale);
        }
    }
}
