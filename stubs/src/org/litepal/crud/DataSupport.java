package org.litepal.crud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LitePal's DataSupport (LitePal, an ORM, is served by no registry here): the base
 * class of the app's models. A model's rows live in the app's SQLite database, in a table named
 * after the class in lower case, one column a field.
 */
public class DataSupport {
    public static final String DATABASE = "l8star.db";

    public static ClusterQuery order(String column) {
        return new ClusterQuery(column);
    }

    public static class ClusterQuery {
        private final String orderBy;

        ClusterQuery(String orderBy) {
            this.orderBy = orderBy;
        }

        /**
         * The model's rows in this query's order; none when the table doesn't exist yet.
         */
        public <T> List<T> find(Class<T> modelClass) {
            List<T> models = new ArrayList<>();
            String table = modelClass.getSimpleName().toLowerCase();
            SQLiteDatabase db = LitePalApplication.getContext().openOrCreateDatabase(DATABASE, 0, null);
            try {
                Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                        new String[] { table });
                boolean exists = tables.moveToFirst();
                tables.close();
                if (!exists) {
                    return models;
                }
                Cursor cursor = db.query(table, null, null, null, null, null, orderBy);
                while (cursor.moveToNext()) {
                    models.add(read(cursor, modelClass));
                }
                cursor.close();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                db.close();
            }
            return models;
        }

        private static <T> T read(Cursor cursor, Class<T> modelClass) throws ReflectiveOperationException {
            T model = modelClass.newInstance();
            for (Field field : modelClass.getDeclaredFields()) {
                int index = cursor.getColumnIndex(field.getName().toLowerCase());
                if (index < 0 || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(model, cursor.getInt(index));
                } else if (type == long.class) {
                    field.setLong(model, cursor.getLong(index));
                } else if (type == String.class) {
                    field.set(model, cursor.getString(index));
                }
            }
            return model;
        }
    }
}
