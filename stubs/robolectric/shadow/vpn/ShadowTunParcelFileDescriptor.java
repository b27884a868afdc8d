/*
 * Returns the number yet, unlike detachFd, keeps ownership.
 */
package shadow.vpn;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for ParcelFileDescriptor.detachFd under Robolectric, whose real one needs Android's
 * libcore: it hands out the descriptor number, as ProxyVpnService gives the tun to tun2socks.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
