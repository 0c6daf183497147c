/*
 * Caches up to PAGE_SIZE rows of the wrapped cursor as boxed values (null, Long, Double, byte[] or
 * String). The page is loaded again, aligned to a multiple of PAGE_SIZE, whenever the wrapper's
 * current position falls outside it. The typed getters convert from the cached object instead of
 * reading the wrapped cursor.
 */
package com.fenberen.fenberenGTV.leanback.globalsearch;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.CursorWrapper;

/**
 * The cursor {@link SearchSuggestionsDb} hands to the search provider. It reads the wrapped cursor a
 * page of rows at a time and answers the column getters from the page that holds the current row;
 * moving is left to the wrapped cursor.
 */
public class PaginatedCursor extends CursorWrapper {
    private static final int PAGE_SIZE = 20;

    /**
     * Allocated once and reused for every page. Slots past mPageRows keep values from an earlier
     * page, but value never reads them.
     */
    private final Object[][] mPage;
    private int mPageStart;
    private int mPageRows;

    public PaginatedCursor(Cursor cursor) {
        super(cursor);
        mPage = new Object[PAGE_SIZE][cursor.getColumnCount()];
        // The first page is read at construction, before any move.
        loadPage(0);
    }

    /** Copies up to PAGE_SIZE rows from start on, then puts the wrapped cursor back where it was. */
    private void loadPage(int start) {
        Cursor cursor = getWrappedCursor();
        int position = cursor.getPosition();
        mPageStart = start;
        mPageRows = 0;
        // moveToPosition returns false past the end, so the last page can be short; e.g. 45 rows
        // give a page at 40 with 5 rows.
        while (mPageRows < PAGE_SIZE && cursor.moveToPosition(start + mPageRows)) {
            Object[] row = mPage[mPageRows++];
            for (int i = 0; i < row.length; i++) {
                switch (cursor.getType(i)) {
                    case FIELD_TYPE_NULL:
                        row[i] = null;
                        break;
                    case FIELD_TYPE_INTEGER:
                        row[i] = cursor.getLong(i);
                        break;
                    case FIELD_TYPE_FLOAT:
                        row[i] = cursor.getDouble(i);
                        break;
                    case FIELD_TYPE_BLOB:
                        row[i] = cursor.getBlob(i);
                        break;
                    default:
                        row[i] = cursor.getString(i);
                        break;
                }
            }
        }
        // Puts the wrapped cursor back where it was (for example at -1, before the first row), so
        // the wrapper's own moves are unaffected.
        cursor.moveToPosition(position);
    }

    private Object value(int column) {
        int position = getPosition();
        if (position < mPageStart || position >= mPageStart + mPageRows) {
            // Example: position 47 loads the page starting at 40. Position -1 is clamped to page
            // 0, but it still falls outside that page and throws.
            loadPage(Math.max(position, 0) / PAGE_SIZE * PAGE_SIZE);
            if (position < mPageStart || position >= mPageStart + mPageRows) {
                throw new CursorIndexOutOfBoundsException(position, getCount());
            }
        }
        return mPage[position - mPageStart][column];
    }

    /**
     * Strings are parsed; null, blobs and unparsable strings give 0.
     */
    private double number(int column) {
        Object v = value(column);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        try {
            return (v instanceof String) ? Double.parseDouble((String) v) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getType(int columnIndex) {
        Object v = value(columnIndex);
        if (v == null) {
            return FIELD_TYPE_NULL;
        } else if (v instanceof Long) {
            return FIELD_TYPE_INTEGER;
        } else if (v instanceof Double) {
            return FIELD_TYPE_FLOAT;
        } else if (v instanceof byte[]) {
            return FIELD_TYPE_BLOB;
        }
        return FIELD_TYPE_STRING;
    }

    @Override
    public boolean isNull(int columnIndex) {
        return value(columnIndex) == null;
    }

    @Override
    public String getString(int columnIndex) {
        Object v = value(columnIndex);
        // Blobs are decoded with the platform default charset.
        return (v == null) ? null : (v instanceof byte[]) ? new String((byte[]) v) : v.toString();
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        Object v = value(columnIndex);
        return (v == null || v instanceof byte[]) ? (byte[]) v : v.toString().getBytes();
    }

    @Override
    public short getShort(int columnIndex) {
        return (short) getLong(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return (int) getLong(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        Object v = value(columnIndex);
        // A Long is returned as is, without passing through double, so values above 2^53 keep
        // every digit. Other values are truncated toward zero, e.g. "3.9" gives 3.
        return (v instanceof Long) ? (Long) v : (long) number(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) {
        return (float) number(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) {
        return number(columnIndex);
    }
}
