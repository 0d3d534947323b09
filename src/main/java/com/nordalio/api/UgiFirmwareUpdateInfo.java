package com.nordalio.api;

/**
 * One firmware version a channel offers: its image's name, its version, its notes, and the HF reader's
 * image and version when it has one.
 */
public class UgiFirmwareUpdateInfo {
    private String name;
    private String hfName;
    private String notes;
    private int softwareVersionMajor;
    private int softwareVersionMinor;
    private int softwareVersionBuild;
    private int hfVersionMajor;
    private int hfVersionMinor;
    private int hfVersionBuild;

    public String getName() { return name; }
    /** null when the version has no HF image */
    public String getHfName() { return hfName; }
    public String getNotes() { return notes; }
    public int getSoftwareVersionMajor() { return softwareVersionMajor; }
    public int getSoftwareVersionMinor() { return softwareVersionMinor; }
    public int getSoftwareVersionBuild() { return softwareVersionBuild; }
    public int getHfVersionMajor() { return hfVersionMajor; }
    public int getHfVersionMinor() { return hfVersionMinor; }
    public int getHfVersionBuild() { return hfVersionBuild; }
}
