/*
 * Stand-in for android-reactive-location's (pl.charmas.android:android-reactive-location 0.x, RxJava
 * 1; not served on Maven Central) pl.charmas.android.reactivelocation.ReactiveLocationProvider: only
 * what this project calls. It reads Android's LocationManager instead of the fused provider.
 */
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class ReactiveLocationProvider {

    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    /**
     * Emits location updates at the request's interval from the best enabled provider (fine
     * accuracy preferred for PRIORITY_HIGH_ACCURACY, coarse otherwise). It completes after the request's number of
     * updates, and unsubscribing stops the updates. Without a provider or without the location
     * permission it fails.
     */
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                final LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                // Only the priority, interval and number of updates are read from the request. Its
                // fastest interval, smallest displacement and expiration time have no effect here,
                // unlike with the fused provider, which honours them.
                criteria.setAccuracy(request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
                String provider = manager == null ? null : manager.getBestProvider(criteria, true);
                if (provider == null) {
                    subscriber.onError(new IllegalStateException("No location provider is enabled"));
                    return;
                }
                final LocationListener listener = new LocationListener() {
                    private int count;

                    @Override
                    public void onLocationChanged(Location location) {
                        if (subscriber.isUnsubscribed()) {
                            return;
                        }
                        subscriber.onNext(location);
                        if (++count >= request.getNumUpdates()) {
                            manager.removeUpdates(this);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                try {
                    // The provider picked at subscribe time is kept, and updates always arrive on
                    // the main looper with no minimum distance.
                    manager.requestLocationUpdates(provider, request.getInterval(), 0, listener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    subscriber.onError(e);
                    return;
                }
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        manager.removeUpdates(listener);
                    }
                }));
            }
        });
    }
}
