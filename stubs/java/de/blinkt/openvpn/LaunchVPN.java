// Stand-in for the OpenVPN engine's LaunchVPN activity: started with a profile's UUID, it starts
// OpenVPNService for that profile and finishes. (No VPN consent screen: the stand-in service
// sets up no VPN on this machine.)
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike ics-openvpn, no missing-profile or password check comes first; the UUID passes
        // unchecked.
        startService(new Intent(this, OpenVPNService.class)
                .putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY)));
        finish();
    }
}
