package com.garrafen.licenses;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the licence library's manager: finds the *.lic files in the licence path and
 * evaluates them against the attached pads' UUIDs.
 */
public final class LicenseManager {
    private static final Set<String> DEVICES = ConcurrentHashMap.newKeySet();

    private LicenseManager() {
    }

    public static void addDeviceUuid(String uuid) {
        DEVICES.add(uuid);
    }

    public static void removeAllDevices() {
        DEVICES.clear();
    }

    /** The folders in the system property garrafen.license.path, by default ~/.garrafen/licenses. */
    public static List<File> getLicensePath() {
        String path = System.getProperty("garrafen.license.path",
                new File(new File(System.getProperty("user.home"), ".garrafen"), "licenses").getPath());
        List<File> folders = new ArrayList<>();

        for (String folder : path.split(Pattern.quote(File.pathSeparator)))
            folders.add(new File(folder));
        return folders;
    }

    public static List<LicenseFile> getLicenses() {
        List<LicenseFile> licenses = new ArrayList<>();

        for (File folder : getLicensePath()) {
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".lic"));

            if (files != null) {
                Arrays.sort(files);
                for (File file : files)
                    licenses.add(new LicenseFile(file, Set.copyOf(DEVICES)));
            }
        }
        return licenses;
    }
}
