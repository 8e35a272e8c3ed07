package com.obletec.android.domain.vpn;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * One VPN connection: the server to reach and the keys to reach it with, as read from a config
 * by {@link ConfigParser}. The certificate and key fields hold what the importer puts there (the
 * config names the files; the main screen then stores their text).
 */
public class VpnProfile {
    /**
     * The start intent's extra naming the profile to connect, by its id.
     */
    static final String EXTRA_PROFILE_ID = "com.obletec.android.domain.vpn.PROFILE_ID";
    static final int DEFAULT_PORT = 1194;
    static final String DEFAULT_PROTOCOL = "udp";

    @NonNull
    final String mId;
    public String mName;
    @Nullable
    String mRemoteHost = null;
    int mRemotePort = DEFAULT_PORT;
    @NonNull
    String mProtocol = DEFAULT_PROTOCOL;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    @Nullable
    String mTLSAuthKeyDirection = null;
    public String mPKCS12Filename;

    VpnProfile() {
        this(UUID.randomUUID().toString());
    }

    private VpnProfile(@NonNull String id) {
        mId = id;
    }

    /**
     * @return the intent that starts the VPN service with this profile
     */
    @NonNull
    public Intent getStartServiceIntent(@NonNull Context context) {
        return new Intent(context, OpenVPNService.class).putExtra(EXTRA_PROFILE_ID, mId);
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("id", mId)
                .put("name", mName)
                .put("remoteHost", mRemoteHost)
                .put("remotePort", mRemotePort)
                .put("protocol", mProtocol)
                .put("ca", mCaFilename)
                .put("cert", mClientCertFilename)
                .put("key", mClientKeyFilename)
                .put("tlsAuth", mTLSAuthFilename)
                .put("tlsAuthKeyDirection", mTLSAuthKeyDirection)
                .put("pkcs12", mPKCS12Filename);
    }

    @NonNull
    static VpnProfile fromJson(@NonNull JSONObject json) throws JSONException {
        final VpnProfile profile = new VpnProfile(json.getString("id"));
        profile.mName = optString(json, "name");
        profile.mRemoteHost = optString(json, "remoteHost");
        profile.mRemotePort = json.optInt("remotePort", DEFAULT_PORT);
        profile.mProtocol = json.optString("protocol", DEFAULT_PROTOCOL);
        profile.mCaFilename = optString(json, "ca");
        profile.mClientCertFilename = optString(json, "cert");
        profile.mClientKeyFilename = optString(json, "key");
        profile.mTLSAuthFilename = optString(json, "tlsAuth");
        profile.mTLSAuthKeyDirection = optString(json, "tlsAuthKeyDirection");
        profile.mPKCS12Filename = optString(json, "pkcs12");
        return profile;
    }

    // JSONObject.put leaves out null values, so a missing name reads back as null.
    @Nullable
    private static String optString(@NonNull JSONObject json, @NonNull String name) throws JSONException {
        return json.has(name) ? json.getString(name) : null;
    }
}
