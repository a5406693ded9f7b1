/*
 * Checks that the permission result callback forwards only results carrying the SDK's request
 * code. It passes them to the static delegate as one semicolon-joined string of permission name
 * and True or False.
 */
package com.privotec.publishingsdk.core.utils.permissions;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionWrapperActivtyTest {

    @Test
    public void onlyTheSdkRequestCodeReachesTheDelegate() {
        final List<String> results = new ArrayList<>();
        AndroidPermissionWrapperActivty.setDelegate(results::add);
        String[] permissions = {"PERMISSION", "OTHER"};
        int[] grants = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};

        // Only request code 1337 is forwarded, so the call with 42 leaves the list at a single
        // result.
        AndroidPermissionWrapperActivty.onRequestPermissionsResult(1337, permissions, grants);
        AndroidPermissionWrapperActivty.onRequestPermissionsResult(42, permissions, grants);

        assertEquals(1, results.size());
        // Each permission is followed by True when granted and False otherwise, in request order.
        assertEquals("PERMISSION;True;OTHER;False", results.get(0));
    }
}
