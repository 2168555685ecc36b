package com.mivorio.dev601399.app628826;

import android.os.AsyncTask;

/**
 * Base of the track info tasks; the screens keep the running one in a field and cancel it.
 */
abstract class MetadataLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
