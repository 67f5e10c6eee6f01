package org.apache.cordova.dpncore.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * establish() opens a real descriptor (on a temp file), as the device's TUN interface would be.
 * Robolectric's own descriptors need java.io opened to reflection for getFd() and close(), so
 * its number is read from /proc/self/fd.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null).getCanonicalFile();
        RandomAccessFile file = new RandomAccessFile(tun, "rw");
        int fd = -1;
        File[] open = new File("/proc/self/fd").listFiles();
        for (File f : open != null ? open : new File[0])
            if (tun.equals(f.getCanonicalFile())) fd = Integer.parseInt(f.getName());
        int number = fd;
        return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
            @Override
            public int getFd() {
                return number;
            }

            @Override
            public void close() throws IOException {
                file.close();
                tun.delete();
            }
        };
    }
}
