/*
 * Collects a table expression, AND-joined where clauses and their bound arguments, then runs one
 * query, update or delete on an SQLiteDatabase with them. Calls to where accumulate, and the
 * terminal methods only read the gathered state without clearing it, so one builder can serve more
 * than one statement. Arguments reach SQLite as one array in which table arguments always come
 * first.
 */
package za.co.lannelor.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the table and where clause of one SQL statement. Where clauses are joined with AND, each
 * in parentheses. The arguments of the table clause bind before those of the where clauses, since
 * the table's placeholders come first in the statement.
 */
public class SelectionBuilder {
    /**
     * Stays null until table is called, and is passed as given to SQLiteDatabase.
     */
    private String table = null;
    private final List<String> tableArgs = new ArrayList<>();
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table, String... args) {
        this.table = table;
        if (args != null) {
            tableArgs.addAll(Arrays.asList(args));
        }
        return this;
    }

    /**
     * A null or empty selection adds nothing.
     */
    public SelectionBuilder where(String selection, String... args) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from binding to a neighbour: "a = ? OR b =
        // ?" followed by "c = ?" becomes "(a = ? OR b = ?) AND (c = ?)" rather than matching every
        // row where a alone holds.
        this.selection.append("(").append(selection).append(")");
        if (args != null) {
            selectionArgs.addAll(Arrays.asList(args));
        }
        return this;
    }

    private String getSelection() {
        return selection.toString();
    }

    private String[] getArgs() {
        // Example: table("(SELECT ? AS x)", "a") with where("x || ? = 'ab'", "b") yields {"a",
        // "b"}, matching the order of the placeholders in the finished statement.
        List<String> args = new ArrayList<>(tableArgs);
        args.addAll(selectionArgs);
        return args.toArray(new String[0]);
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
        return db.query(table, projection, getSelection(), getArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getArgs());
    }
}
