/*
 * Abstract ContentProvider base whose only state is a per-thread batch flag.
 */
package com.lanrivel;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();

}
