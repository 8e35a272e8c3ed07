package com.obletec.android.domain.vpn;

import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a plain VPN config, one option a line, into a {@link VpnProfile}: the first {@code remote}
 * (host, then port and protocol when given), {@code proto}, {@code ca}, {@code cert}, {@code key}
 * and {@code tls-auth} (file, then key direction when given). Blank lines and lines starting with
 * {@code #} or {@code ;} are comments. Other options ({@code client}, {@code dev tun} and the like)
 * ask for nothing the service does not do anyway, so they are passed over.
 */
public class ConfigParser {

    /**
     * A config that can't be made into a profile.
     */
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final VpnProfile mProfile = new VpnProfile();

    public void parseConfig(@NonNull Reader reader) throws IOException, ConfigParseError {
        final BufferedReader lines = new BufferedReader(reader);
        String line;
        int lineNumber = 0;
        while ((line = lines.readLine()) != null) {
            lineNumber++;
            final String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                continue;
            }
            readOption(trimmed.split("\\s+"), lineNumber);
        }
    }

    /**
     * @return the profile read, which has no name yet
     * @throws ConfigParseError when the config names no remote
     */
    @NonNull
    public VpnProfile convertProfile() throws ConfigParseError {
        if (mProfile.mRemoteHost == null) {
            throw new ConfigParseError("The config has no remote");
        }
        return mProfile;
    }

    private void readOption(@NonNull String[] words, int lineNumber) throws ConfigParseError {
        switch (words[0]) {
            case "remote":
                needArguments(words, 1, lineNumber);
                // The first remote is the one to connect to.
                if (mProfile.mRemoteHost == null) {
                    mProfile.mRemoteHost = words[1];
                    if (words.length > 2) {
                        mProfile.mRemotePort = parsePort(words[2], lineNumber);
                    }
                    if (words.length > 3) {
                        mProfile.mProtocol = words[3];
                    }
                }
                break;
            case "proto":
                needArguments(words, 1, lineNumber);
                mProfile.mProtocol = words[1];
                break;
            case "ca":
                needArguments(words, 1, lineNumber);
                mProfile.mCaFilename = words[1];
                break;
            case "cert":
                needArguments(words, 1, lineNumber);
                mProfile.mClientCertFilename = words[1];
                break;
            case "key":
                needArguments(words, 1, lineNumber);
                mProfile.mClientKeyFilename = words[1];
                break;
            case "tls-auth":
                needArguments(words, 1, lineNumber);
                mProfile.mTLSAuthFilename = words[1];
                mProfile.mTLSAuthKeyDirection = words.length > 2 ? words[2] : null;
                break;
            default:
                break;
        }
    }

    private static void needArguments(@NonNull String[] words, int count, int lineNumber) throws ConfigParseError {
        if (words.length < count + 1) {
            throw new ConfigParseError("Line " + lineNumber + ": " + words[0] + " needs " + count + " argument(s)");
        }
    }

    private static int parsePort(@NonNull String word, int lineNumber) throws ConfigParseError {
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Line " + lineNumber + ": not a port: " + word);
        }
    }
}
