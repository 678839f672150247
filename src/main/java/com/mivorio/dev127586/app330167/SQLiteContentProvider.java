/*
 * Abstract ContentProvider base holding a per-thread transaction flag.
 */
package com.mivorio.dev127586.app330167;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
