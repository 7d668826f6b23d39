/*
 * Holds device identification and version strings in final fields, filled once by a
 * package-private constructor.
 */
package com.zentetor.flirone.sdk.device;

public class DeviceInfo {

    public final String SERIAL, VERSION ,FIRMWARE_VERSION ,PART_NUMBER,VERSION_API,VERSION_SOURCE ;
    public final String VERSION_FACTORY_ESW,VERSION_OPERATION_ESW,VERSION_UPDATER_ESW,SERIAL_LEPTON,QR_LEPTON;
    public final String MODE;


    /**
     * Parameters are positional and not in field order: the two lepton strings come right after
     * the part number and before the component versions, so callers must follow this signature.
     */
    DeviceInfo(String serial, String version, String firmwareVersion, String partNumber,String serialLepton, String qrLepton, String vFactory, String vOperation, String vUpdater, String vApi, String vSource, String mode){
        this.SERIAL = serial;
        this.VERSION = version;
        this.FIRMWARE_VERSION = firmwareVersion;
        this.PART_NUMBER = partNumber;
        this.SERIAL_LEPTON = serialLepton;
        this.QR_LEPTON = qrLepton;
        this.VERSION_FACTORY_ESW = vFactory;
        this.VERSION_OPERATION_ESW = vOperation;
        this.VERSION_UPDATER_ESW = vUpdater;
        this.VERSION_API = vApi;
        this.VERSION_SOURCE = vSource;
        this.MODE = mode;
    }


}
