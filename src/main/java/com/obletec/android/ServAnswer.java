/*
 * Holds a server reply: a map of server descriptions keyed by string, a token, a data hash and a
 * premium flag. ServerDescription is Parcelable, but its parcel form carries only name, url,
 * flagName and accessLevel. After unparceling, code, num, dataHash, token and the nested map keep
 * their constructor defaults.
 */
package com.obletec.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ServAnswer {
    public HashMap<String, ServerDescription> serversMap;
    public String token;
    public int dataHash;
    public boolean premium;

    /**
     * The token and map start empty rather than null, and the hash starts at zero.
     */
    public ServAnswer() {
        dataHash = 0;
        token = new String();
        serversMap = new HashMap<>();
    }

    public static class ServerDescription implements Parcelable {
        public static final int SHARE_LEVEL = 0;
        public static final int PREMIUM_LEVEL = 1;
        public static final Creator<ServerDescription> CREATOR = new Creator<ServerDescription>() {
            @Override
            public ServerDescription createFromParcel(Parcel in) {
                return new ServerDescription(in);
            }

            @Override
            public ServerDescription[] newArray(int size) {
                return new ServerDescription[size];
            }
        };

        public String name, url, flagName, code;
        public int accessLevel, dataHash, num;
        public HashMap<String, ServerDescription> serversMap;
        public String token;

        public ServerDescription() {
            num = 0;
            dataHash = 0;
            token = new String();
            serversMap = new HashMap<>();
        }

        private ServerDescription(Parcel in) {
            // this() first gives the fields that are not parceled their defaults. The reads must
            // then follow writeToParcel's order exactly: three strings, then one int.
            this();
            name = in.readString();
            url = in.readString();
            flagName = in.readString();
            accessLevel = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order defines the parcel layout read back by the private constructor, so
            // change both together.
            dest.writeString(name);
            dest.writeString(url);
            dest.writeString(flagName);
            dest.writeInt(accessLevel);
        }
    }
}
