package com.lanrivel;

import android.os.AsyncTask;

/**
 * A running track-info lookup; a screen keeps one in a field so it can cancel it.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
