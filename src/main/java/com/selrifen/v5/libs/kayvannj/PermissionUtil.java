/*
 * Pairs a request code with two callbacks and runs one of them when the permission result for that
 * code arrives.
 */
package com.selrifen.v5.libs.kayvannj;

import android.content.pm.PackageManager;

/**
 * Runtime permission requests answered through the fragment's onRequestPermissionsResult.
 */
public class PermissionUtil {

    public static class PermissionRequestObject {
        private final int requestCode;
        private final Runnable onAllGranted;
        private final Runnable onAnyDenied;

        public PermissionRequestObject(int requestCode, Runnable onAllGranted, Runnable onAnyDenied) {
            this.requestCode = requestCode;
            this.onAllGranted = onAllGranted;
            this.onAnyDenied = onAnyDenied;
        }

        /**
         * Results for other request codes are ignored. The first non-granted entry runs
         * onAnyDenied and stops the loop. Otherwise onAllGranted runs, including when grantResults
         * is empty.
         */
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != this.requestCode) {
                return;
            }
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    onAnyDenied.run();
                    return;
                }
            }
            onAllGranted.run();
        }
    }
}
