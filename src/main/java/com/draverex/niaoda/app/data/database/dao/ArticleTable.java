/*
 * Stores Article objects in the "article" table and scopes reads, updates and deletes to the
 * current session's user id from SessionManager. The generic DbTable helpers (queryFirst,
 * queryList, update, deleteMatching, insert) run the SQL, while this class supplies the table name
 * and the mapping in both directions: toValues/toFullValues turn an article into ContentValues and
 * fromCursor/articleFromCursor rebuild it. save stamps state 5 and then either updates only the
 * state column or replaces the whole row. List-valued fields such as images, friend ids and group
 * ids are stored as blobs produced by the article's byte getters and decoded with IdCodec on read.
 */
package com.draverex.niaoda.app.data.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.column.ArticleColumns;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.database.tool.DbSchemaUtils;
import com.draverex.niaoda.common.util.IdCodec;

import java.util.ArrayList;
import java.util.List;

public class ArticleTable extends DbTable<Object, ArticleColumns> {

	/**
	 * Created eagerly when the class loads.
	 */
	private static ArticleTable instance = new ArticleTable();

	public static ArticleTable getInstance() {
		return instance;
	}

    @Override
    protected String getTableName() {
        return "article";
    }

    public ArticleTable() {
		// noop
	}

	/**
	 * Marks the article as state 5 and stores it. Returns -1 for null. Otherwise it returns an
	 * updated-row count on the state-2 path and the insert result on the other path.
	 */
	public long save(Article article) {
		if (article == null) {
			return -1;
		}
        long id;

        // On the state-2 path only the state column is written, so other fields already in the
        // table stay as they were; the result is the number of rows updated, 0 when the current
        // user has no row with this id.
        if (article.getState() == 2) {
            // update state
            article.setState(5);
            id = this.updateState(5, article.getId());
        } else {
            // insert data
            article.setState(5);
            // exists matches on the id text alone, while deleteById also requires the current
            // loginUserId; on this path the row is deleted and then reinserted from the full
            // values.
            if (exists("id", "" + article.getId())) {
                this.deleteById(article.getId());
            }
            id = this.insert(article);
        }

        return id;
	}

    public Article findById (long id) {
        // Both the current user id and the article id must match; no ordering is applied, so
        // queryFirst takes whichever matching row comes first.
        return (Article) this.queryFirst(new String[]{"loginUserId", "id"},
                new String[]{SessionManager.getInstance().getUserIdString(), "" + id}, null, null, null, null);
    }

    public List<Article> findByState (int state) {
        // Results are ordered with the newest publishDate first.
        return (List) queryList(new String[]{"loginUserId", "state"},
                new String[]{SessionManager.getInstance().getUserIdString(), "" + state}, null, null, "publishDate DESC", null);
    }

	public boolean deleteById(long id) {
		return deleteMatching(new String[] {"id", "loginUserId"}, new String[] {"" + id, SessionManager.getInstance().getUserIdString()});
	}

	/**
	 * Deletes the current user's articles whose id is in the list. Ids are joined as text, e.g.
	 * ids 4 and 9 give "4, 9".
	 */
	public void removeIn(List<Article> list) {
		deleteWhereIn(new String[] {"loginUserId"}, new String[] {SessionManager.getInstance().getUserIdString()}, "id", DbSchemaUtils.joinWithCommaSpace(toIds(list)));
	}

	/**
	 * A null list gives an empty id list rather than throwing.
	 */
	private List<Long> toIds(List<Article> list) {
		List<Long> ids = new ArrayList<Long>();
		if (list != null) {
			for (Article article : list) {
				ids.add(article.getId());
			}
		}
		return ids;
	}

    /**
     * Returns the count of rows changed; only a row with this id belonging to the current user is
     * touched.
     */
    public int updateState(int state, long id) {
        ContentValues values = new ContentValues();
        values.put("state", state);

        return update(values,
                new String[] { "id", "loginUserId" },
                new String[] { "" + id, SessionManager.getInstance().getUserIdString() });
    }

    /**
     * Moves every state-3 article of the current user back to state 2; for example three such rows
     * give a return of 3.
     */
    public int resetStates() {
        ContentValues values = new ContentValues();
        values.put("state", 2);

        return update(values,
                new String[] { "state", "loginUserId" },
                new String[] { "3", SessionManager.getInstance().getUserIdString() });
    }

	/**
	 * Writes only the media, images and state columns; true only when exactly one row changed, and
	 * false for a null article.
	 */
	public boolean updateFields(Article article) {
		if (article != null) {
            return update(this.toPartialValues(article),
                    new String[] { "id", "loginUserId" },
                    new String[] { "" + article.getId(), SessionManager.getInstance().getUserIdString() }) == 1;
		} else {
            return false;
        }
	}

	/**
	 * Writes every column from the full mapping; the article must be non-null because its id is
	 * read to build the where clause.
	 */
	public void updateAll (Article article) {
		update(this.toContentValues(article),
                new String[] { "id", "loginUserId" },
                new String[] { "" + article.getId(), SessionManager.getInstance().getUserIdString() });
	}

	/**
	 * Rewrites the row's primary id: the where clause uses the article's current id, so for an
	 * article with id 12 and id 5003 the row keyed 12 becomes 5003. The article object must still
	 * carry the old id when called.
	 */
	public void changeId (Article article, long id) {
		ContentValues values = this.toPartialValues(article);
		values.put("id", id);
        // Overrides the state copied in by toPartialValues, so the row always ends in state 4.
        values.put("state", 4);
		values.put("socialToken", article.getSocialToken());
		update(values, new String[] {"id", "loginUserId"}, new String[] { "" + article.getId(), SessionManager.getInstance().getUserIdString() });
	}

	/**
	 * Subset of columns shared by updateFields and changeId; identity and text columns are left
	 * alone.
	 */
	private ContentValues toPartialValues(Article article) {
		ContentValues values = new ContentValues();

		values.put("audio", article.getAudio());
		values.put("video", article.getVideo());
		values.put("images", article.getImagesAsBytes());
		values.put("audioLocal", article.getLocalAudioPath());
		values.put("videoLocal", article.getLocalVideoPath());
		values.put("state", article.getState());

		return values;
	}


	@Override
	protected ContentValues toValues(Object obj) {
		// Bridge for DbTable; the object must be an Article or the cast throws ClassCastException.
		return toFullValues((Article) obj);
	}

	/**
	 * Returns null for a null article. The column name "frindIds" must match the spelling used in
	 * articleFromCursor and the table schema.
	 */
	protected ContentValues toFullValues(Article article) {
        ContentValues values = null;
        if (article != null) {
            values = new ContentValues();
            // The owner is taken from the session at write time, so the row belongs to whoever is
            // logged in when it is saved.
            values.put("loginUserId", SessionManager.getInstance().getUserIdString());
            values.put("id", article.getId());
            values.put("audio", article.getAudio());
            values.put("audioLocal", article.getLocalAudioPath());
            values.put("content", article.getContent());
            values.put("title", article.getTitle());
            values.put("state", article.getState());
            values.put("latitude", article.getLatitude());
            values.put("location", article.getLocation());
            values.put("longitude", article.getLongitude());
            values.put("videoLocal", article.getLocalVideoPath());
            values.put("videoWhereFrom", article.getVideoWhereFrom());
            values.put("publishDate", article.getPublishDate());
            values.put("status", article.getStatus());
            values.put("video", article.getVideo());
            values.put("images", article.getImagesAsBytes());
            values.put("groupIds", article.getGroupIdsAsBytes());
            values.put("frindIds", article.getFriendIdsAsBytes());
            values.put("marks", article.getMarkersAsBytes());
            values.put("bindProduct", article.getBindProductsAsBytes());
        }

        return values;
    }

	@Override
	protected Object fromCursor(Cursor cursor) {
		return articleFromCursor(cursor);
	}

	protected Article articleFromCursor(Cursor cursor) {
		// Each column is read only when the cursor contains it (index not -1), so a narrower
		// projection leaves the missing fields at Article's defaults.
		Article article = new Article();
		int fieldIndex = -1;
		
		fieldIndex = cursor.getColumnIndex("title");
		if (fieldIndex != -1) {
			article.setTitle(cursor.getString(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("content");
		if (fieldIndex != -1) {
			article.setContent(cursor.getString(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("audio");
		if (fieldIndex != -1) {
			article.setAudio(cursor.getString(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("video");
		if (fieldIndex != -1) {
			article.setVideo(cursor.getString(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("location");
		if (fieldIndex != -1) {
			article.setLocation(cursor.getString(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("latitude");
		if (fieldIndex != -1) {
			article.setLatitude(cursor.getDouble(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("longitude");
		if (fieldIndex != -1) {
			article.setLongitude(cursor.getDouble(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("audioLocal");
		if (fieldIndex != -1) {
			article.setLocalAudioPath(cursor.getString(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("videoLocal");
		if (fieldIndex != -1) {
			article.setLocalVideoPath(cursor.getString(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("videoWhereFrom");
		if (fieldIndex != -1) {
			article.setVideoWhereFrom(cursor.getInt(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("publishDate");
		if (fieldIndex != -1) {
			article.setPublishDate(cursor.getLong(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("state");
		if (fieldIndex != -1) {
			article.setState(cursor.getInt(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("id");
		if (fieldIndex != -1) {
			article.setId(cursor.getLong(fieldIndex));
		}
		fieldIndex = cursor.getColumnIndex("status");
		if (fieldIndex != -1) {
			article.setStatus(cursor.getInt(fieldIndex));
		}
        fieldIndex = cursor.getColumnIndex("images");
		if (fieldIndex != -1) {
            byte[] bytes = cursor.getBlob(fieldIndex);
            // A NULL blob leaves the list unset instead of passing null to the decoder.
            if (bytes != null) {
                article.setImages((ArrayList) IdCodec.decode(bytes));
            }
        }
        fieldIndex = cursor.getColumnIndex("frindIds");
		if (fieldIndex != -1) {
            byte[] bytes = cursor.getBlob(fieldIndex);
            if (bytes != null) {
                article.setFriendIds((ArrayList) IdCodec.decode(bytes));
            }
        }
        fieldIndex = cursor.getColumnIndex("groupIds");
		if (fieldIndex != -1) {
            byte[] bytes = cursor.getBlob(fieldIndex);
            if (bytes != null) {
                article.setGroupIds((ArrayList) IdCodec.decode(bytes));
            }
        }
		
		// Markers and products are read through DbTable's getBlobColumn helper instead of the
		// inline index and null checks used for the lists above.
		article.setMarkers((List) IdCodec.decode(getBlobColumn(cursor, "marks")));
		
		article.setProducts((List) IdCodec.decode(getBlobColumn(cursor, "bindProduct")));

		return article;
	}

}
