/*
 * A video player screen that adds an article image remark menu. Choosing its delete item closes
 * the screen with RESULT_OK so the caller can act on it, and every other item goes to the parent
 * player.
 */
package com.draverex.niaoda.app.ui.family;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.VideoPlayerActivity;

public class ArticleVideoPlayActivity extends VideoPlayerActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.article_image_remark_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.article_image_remark_delete_menu) {
			setResult(Activity.RESULT_OK);
			finish();
			// Returning true marks the item as handled, so the parent handler does not run.
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
