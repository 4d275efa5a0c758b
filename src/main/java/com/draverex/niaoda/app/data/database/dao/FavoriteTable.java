/*
 * Persists favorite entries in the "favorite" table for the current session user. toFavoriteValues
 * flattens a FavoriteEntity and its nested user bean into one row, and favoriteFromCursor rebuilds
 * both objects from a row. findAll lists the current user's rows, and deleteById removes one row
 * chosen by favorite_id within the current user.
 */
package com.draverex.niaoda.app.data.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.column.FavoriteColumns;
import com.draverex.niaoda.app.data.model.FavoriteEntity;
import com.draverex.niaoda.common.database.DbTable;

import java.util.List;

public class FavoriteTable extends DbTable<Object, FavoriteColumns> {
    /**
     * Created eagerly when the class loads.
     */
    private static FavoriteTable instance = new FavoriteTable();

    @Override
    protected String getTableName() {
        return "favorite";
    }

    public static FavoriteTable getInstance() {
        return instance;
    }

    @Override
    protected ContentValues toValues(Object obj) {
        // The object must be a FavoriteEntity or the cast throws ClassCastException.
        return toFavoriteValues((FavoriteEntity) obj);
    }

    @Override
    protected Object fromCursor(Cursor cursor) {
        return favoriteFromCursor(cursor);
    }

    public List<FavoriteEntity> findAll() {
        return (List) queryList("loginUserId", SessionManager.getInstance().getUserIdString(),
                null, null, "favorite_id DESC, create_date DESC ", null);
    }

    public boolean deleteById(long id) {
        // The id given is the favorite_id column value, scoped to the current user.
        return deleteMatching(new String[]{"favorite_id", "loginUserId"},
                new String[]{"" + id, SessionManager.getInstance().getUserIdString()});
    }

    protected ContentValues toFavoriteValues(FavoriteEntity favoriteEntity) {
        ContentValues values = null;
        if (favoriteEntity != null) {
            values = new ContentValues();
            // The owner comes from the session at write time.
            values.put("loginUserId", SessionManager.getInstance().getUserIdString());
            values.put("favorite_id", favoriteEntity.getFavoriteId());
            values.put("type", favoriteEntity.getType());
            values.put("relative_id", favoriteEntity.getRelative_id());
            values.put("content", favoriteEntity.getContent());
            values.put("title", favoriteEntity.getTitle());
            values.put("img", favoriteEntity.getImg());
            values.put("token", favoriteEntity.getToken());
            values.put("create_date", favoriteEntity.getCreate_date());
            // The entity's user_id is stored as author_id, separate from the owning loginUserId.
            values.put("author_id", favoriteEntity.getUser_id());
            // getUser() must be non-null here or a NullPointerException is thrown.
            values.put("display_name", favoriteEntity.getUser().getDisplay_name());
            values.put("avatar", favoriteEntity.getUser().getAvatar());
        }

        return values;
    }


    protected FavoriteEntity favoriteFromCursor(Cursor cursor) {
        FavoriteEntity favoriteEntity = new FavoriteEntity();
        // A user bean is always created and attached, even when no user columns are present.
        FavoriteEntity.UserBean userBean = new FavoriteEntity.UserBean();

        int fieldIndex = cursor.getColumnIndex("loginUserId");
        if (fieldIndex != -1) {
            // loginUserId is read back into user_id, so after a round trip user_id holds the
            // owning session user, and the saved author id ends up in the user bean's authorId.
            favoriteEntity.setUser_id(cursor.getInt(fieldIndex));
        }
        fieldIndex = cursor.getColumnIndex("favorite_id");
        if (fieldIndex != -1) {
            favoriteEntity.setFavoriteId(cursor.getInt(fieldIndex));
        }
        fieldIndex = cursor.getColumnIndex("type");
        if (fieldIndex != -1) {
            favoriteEntity.setType(cursor.getInt(fieldIndex));
        }
        fieldIndex = cursor.getColumnIndex("relative_id");
        if (fieldIndex != -1) {
            favoriteEntity.setRelative_id(cursor.getInt(fieldIndex));
        }
        fieldIndex = cursor.getColumnIndex("title");
        if (fieldIndex != -1) {
            favoriteEntity.setTitle(cursor.getString(fieldIndex));
        }
        fieldIndex = cursor.getColumnIndex("content");
        if (fieldIndex != -1) {
            favoriteEntity.setContent(cursor.getString(fieldIndex));
        }
        fieldIndex = cursor.getColumnIndex("img");
        if (fieldIndex != -1) {
            favoriteEntity.setImg(cursor.getString(fieldIndex));
        }
        fieldIndex = cursor.getColumnIndex("token");
        if (fieldIndex != -1) {
            favoriteEntity.setToken(cursor.getString(fieldIndex));
        }
        fieldIndex = cursor.getColumnIndex("create_date");
        if (fieldIndex != -1) {
            // create_date is kept as text in both directions.
            favoriteEntity.setCreate_date(cursor.getString(fieldIndex));
        }
        fieldIndex = cursor.getColumnIndex("author_id");
        if (fieldIndex != -1) {
            userBean.setAuthorId(cursor.getInt(fieldIndex));
        }
        fieldIndex = cursor.getColumnIndex("display_name");
        if (fieldIndex != -1) {
            userBean.setDisplay_name(cursor.getString(fieldIndex));
        }
        fieldIndex = cursor.getColumnIndex("avatar");
        if (fieldIndex != -1) {
            userBean.setAvatar(cursor.getString(fieldIndex));
        }
        favoriteEntity.setUser(userBean);
        return favoriteEntity;
    }

}
