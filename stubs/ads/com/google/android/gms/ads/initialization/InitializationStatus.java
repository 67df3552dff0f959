// Stand-in for the ads SDK (not served here): the status handed to the listener when initialisation completes.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
