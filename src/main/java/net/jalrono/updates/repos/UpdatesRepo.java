/*
 * Loads update details through the api and keeps one cached Single, so every caller shares a
 * single request and its result until a forced refresh or a failure clears it.
 */
package net.jalrono.updates.repos;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import net.jalrono.api.Api;
import net.jalrono.updates.contracts.UpdatesContract;
import net.jalrono.updates.models.UpdatesDetails;

public class UpdatesRepo implements UpdatesContract.Repo {

    private final Api api;
    private Single<UpdatesDetails> cache;

    public UpdatesRepo(Api api) {
        this.api = api;
    }

    @Override
    public Single<UpdatesDetails> load(boolean forceRefresh) {
        // Clearing the stored Single here makes the next block build and cache a fresh request.
        if (forceRefresh) {
            cache = null;
        }

        if (cache == null) {
            cache = api.updates()
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Drop the failed result so the next call retries the request
                            cache = null;
                        }
                    })
                    .cache();
        }
        return cache;
    }
}
