// Stand-in for the OpenVPN engine's ProfileManager: keeps the VPN profiles by UUID, each saved as a
// serialized file in the app's files folder and listed in the "VPNList" preferences.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class ProfileManager {
    private static ProfileManager instance;
    // the profile a running OpenVPNService connected with
    public static VpnProfile connectedProfile;
    public final HashMap<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (String uuid : context.getSharedPreferences("VPNList", Context.MODE_PRIVATE)
                    .getStringSet("vpnlist", Collections.emptySet())) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(context, uuid)))) {
                    instance.profiles.put(uuid, (VpnProfile) in.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    VpnStatus.logException(e);
                }
            }
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return uuid == null ? null : getInstance(context).profiles.get(uuid);
    }

    /**
     * updateVersion and isTemporary are ignored; the engine bumps the profile's version and gives
     * a temporary profile a file of its own.
     */
    public void saveProfile(Context context, VpnProfile profile, boolean updateVersion, boolean isTemporary) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                file(context, profile.getUUID().toString())))) {
            out.writeObject(profile);
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
    }

    public void saveProfileList(Context context) {
        context.getSharedPreferences("VPNList", Context.MODE_PRIVATE).edit()
                .putStringSet("vpnlist", new HashSet<>(profiles.keySet())).apply();
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        file(context, profile.getUUID().toString()).delete();
        saveProfileList(context);
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        // The engine clears the last connected profile in its preferences; this only clears the
        // static field.
        connectedProfile = null;
    }

    private static File file(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + ".vp");
    }
}
