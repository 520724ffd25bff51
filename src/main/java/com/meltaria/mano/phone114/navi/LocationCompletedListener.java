/*
 * Callback that receives a result location together with the device's own location.
 */
package com.meltaria.mano.phone114.navi;

import android.location.Location;

public interface LocationCompletedListener {
    void onSuccess(Location result, Location mylocation);
}
