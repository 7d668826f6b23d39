// Stand-in for the phone's mount service (StorageManagerService, the "mount" binder behind
// StorageManager). StorageManager's hidden findVolumeById and getDisks ask it for the volumes and
// disks the phone has; here the run lists them in the public fields. The methods carry the names
// and parameters of IStorageManager's, so a delegating proxy of that interface can answer with them.
package com.android.server;

import android.os.storage.DiskInfo;
import android.os.storage.VolumeInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MountServiceStandIn {
    /** The volumes the phone has mounted or knows of (internal storage, SD card, USB disk). */
    public final List<VolumeInfo> volumes = new CopyOnWriteArrayList<VolumeInfo>();
    /** The disks behind the volumes (DiskInfo.FLAG_SD, FLAG_USB ...). */
    public final List<DiskInfo> disks = new CopyOnWriteArrayList<DiskInfo>();

    public VolumeInfo[] getVolumes(int flags) {
        return volumes.toArray(new VolumeInfo[0]);
    }

    public DiskInfo[] getDisks() {
        return disks.toArray(new DiskInfo[0]);
    }
}
