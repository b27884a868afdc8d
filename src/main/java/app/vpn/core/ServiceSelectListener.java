/*
 * Applies a service chosen in an AdapterView to the activity. The selected position picks a mode
 * key and a display name, the key picks a VpnSettings.Protocol, and the stored server list is
 * parsed again for that mode.
 */
package app.vpn.core;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import app.dalnelia.MainActivity;
import app.dalnelia.R;

public class ServiceSelectListener implements AdapterView.OnItemSelectedListener {

    public final MainActivity activity;

    public ServiceSelectListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // modeKeys and modeNames are read at the same position, so both must match the adapter's
        // items in order and length.
        this.activity.mode = this.activity.modeKeys.get(i);
        this.activity.modeDesc = this.activity.modeNames.get(i);
        ((TextView) this.activity.findViewById(R.id.service)).setText(this.activity.modeDesc);
        // Keys compare case-insensitively, so "N" also selects NAT; a key that matches no branch
        // leaves the previous protocol in place.
        if (this.activity.mode.equalsIgnoreCase("n")) { // nat
            this.activity.protocol = VpnSettings.Protocol.NAT;
        } else if (this.activity.mode.equalsIgnoreCase("t")) {
            this.activity.protocol = VpnSettings.Protocol.VPN;
        } else if (this.activity.mode.equalsIgnoreCase("c")) { // cisco
            this.activity.protocol = VpnSettings.Protocol.CISCO;
        } else if (this.activity.mode.equalsIgnoreCase("r")) { // ssr
            this.activity.protocol = VpnSettings.Protocol.SSR;
        } else if (this.activity.mode.equalsIgnoreCase("s")) {
            this.activity.protocol = VpnSettings.Protocol.SS;
        } else if (this.activity.mode.equalsIgnoreCase("j")) {
            this.activity.protocol = VpnSettings.Protocol.TJ;
        } else if (this.activity.mode.equalsIgnoreCase("g")) {
            this.activity.protocol = VpnSettings.Protocol.WARP;
        } else if (this.activity.mode.equalsIgnoreCase("o")) {
            // OPENVPN
            this.activity.protocol = VpnSettings.Protocol.OPENVPN;
        }
        // Reparses the "servers" setting with the new mode, the checkbox state and a country
        // setting; ServiceStartTask makes the same call when the service is already running.
        ServerManager serverManager = new ServerManager(MainActivity.instance);
        String serverList = this.activity.settings.getString("servers");
        serverManager.parseServers(serverList, this.activity.mode, false, ((CheckBox)this.activity.findViewById(R.id.chk_just_binance)).isChecked(), this.activity.settings.getString("binance_forbidden_country"));
    }

    /**
     * Nothing selected changes nothing; mode and protocol keep their last values.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
