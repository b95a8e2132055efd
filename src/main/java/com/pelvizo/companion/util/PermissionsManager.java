package com.pelvizo.companion.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;

import java.util.Arrays;

/**
 * Asks for runtime permissions. The answer always arrives in the activity's
 * onRequestPermissionsResult with the given request code: at once when everything is granted
 * already, else after the system prompt (preceded by an explanation dialog when the system says
 * one is due).
 */
public final class PermissionsManager {

    private PermissionsManager() {
    }

    public static boolean hasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void getPermission(Activity activity, int requestCode, int titleRes, int bodyRes, String[] permissions) {
        getPermission(activity, requestCode, titleRes, bodyRes, Boolean.TRUE, permissions);
    }

    /**
     * @param showExplanation whether the explanation dialog may be shown before the system prompt
     */
    public static void getPermission(final Activity activity, final int requestCode, int titleRes, int bodyRes,
                                     Boolean showExplanation, final String[] permissions) {
        if (hasPermission(activity, permissions)) {
            int[] granted = new int[permissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(requestCode, permissions, granted);
            return;
        }

        boolean explain = false;
        if (Boolean.TRUE.equals(showExplanation)) {
            for (String permission : permissions) {
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }

        if (!explain) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }

        AlertDialogUtil.showDefaultDialog(activity, titleRes, bodyRes, R.string.App_Button_Ok, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                }, null, false);
    }
}
