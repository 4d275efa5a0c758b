package com.draverex.niaoda.app.data.database;

import android.database.Cursor;

import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.app.data.database.dao.ArticleTable;
import com.draverex.niaoda.app.data.model.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void applicationStartsWithEveryTable() {
        TestSupport.server();
        assertTrue(RuntimeEnvironment.getApplication() instanceof NDApplication);
        Set<String> tables = new HashSet<>();
        // sqlite_master also lists tables the test does not expect; the loop below only checks
        // that each expected name is present.
        Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        for (DatabaseHelper.Table table : DatabaseHelper.Table.values()) {
            // Takes the third space-separated word of the create statement, e.g. "CREATE TABLE
            // article (...)" gives "article". The name doubles as the assertion message.
            String name = table.getTable().getCreateTableSql().split(" ")[2];
            assertTrue(name, tables.contains(name));
        }
    }

    @Test
    public void articleImagesSurviveTheTable() {
        TestSupport.server();
        Article article = new Article();
        article.setTitle("周末");
        article.addLocalImage("/sdcard/a.jpg");
        article.addLocalImage("/sdcard/b.jpg");
        article.getImages().get(1).setDesc("海边");
        // An explicit id lets findById read back the same row. server() above closed the previous
        // test's database, so no older row with this id can interfere.
        article.setId(42);
        ArticleTable.getInstance().save(article);

        Article read = ArticleTable.getInstance().findById(42);
        assertEquals("周末", read.getTitle());
        assertEquals(2, read.getImages().size());
        // Checking index 1 shows both the order of the images and the description of the second
        // one survive the table.
        assertEquals("/sdcard/b.jpg", read.getImages().get(1).getSrc());
        assertEquals("海边", read.getImages().get(1).getDesc());
    }
}
