/*
 * Callback for an update check: success carries the details, and failure carries no cause.
 */
package net.jalrono.updates;

import net.jalrono.api.ResponseListener;
import net.jalrono.updates.models.UpdatesDetails;

public interface UpdatesResponseListener extends ResponseListener {
    void onSuccess(UpdatesDetails updatesDetails);
    void onFailure();
}
