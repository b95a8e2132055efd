/*
 * Deletes offline files by file-name prefix, and does all of its work in the constructor. It lists
 * the offline folder once, then collects the prefix of every vehicle still in the current user's
 * garage. For each removed vehicle, it deletes the files that start with that vehicle's prefix
 * unless they also start with one of the kept prefixes.
 */
package com.pelvizo.companion.features.offline.data;

import android.content.Context;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes the offline files (manuals, videos, thumbnails, warranty) of vehicles removed from the
 * garage. Files that also belong to a vehicle still in the garage (one of the same year, make and
 * model, or one whose name starts the same way) are kept.
 */
public class RemoveVehicleOfflineDataUtil {

    public RemoveVehicleOfflineDataUtil(Context context, VehicleManagerInterface[] removedVehicles) {
        File[] files = new File(DownloadDataForOfflineUtil.getOfflineFolder()).listFiles();
        // listFiles returns null when the folder doesn't exist or can't be read, and then there is
        // nothing to delete.
        if (files == null) {
            return;
        }

        ArrayList<String> keptPrefixes = new ArrayList<>();
        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
        // With no signed-in user or no garage, no prefix is kept, so every file of the removed
        // vehicles goes.
        if (user != null && user.getGarage() != null) {
            for (VehicleManagerInterface vehicle : user.getGarage().values()) {
                keptPrefixes.add(DownloadDataForOfflineUtil.getFilePrefix(vehicle));
            }
        }

        for (VehicleManagerInterface removed : removedVehicles) {
            String prefix = DownloadDataForOfflineUtil.getFilePrefix(removed);
            for (File file : files) {
                // Example: if "2018 Make Model" is removed while another "2018 Make Model" stays,
                // both lists hold "2018-Make-Model-", so the shared files survive.
                if (file.getName().startsWith(prefix) && !startsWithAny(file.getName(), keptPrefixes)) {
                    file.delete();
                }
            }
        }
    }

    private static boolean startsWithAny(String name, ArrayList<String> prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
