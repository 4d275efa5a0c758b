/*
 * Lists the user's message categories and opens a category's message list when one is tapped.
 * Categories come from SystemMessageManager, and comment and like entries are appended when the
 * loaded list lacks them, so both rows appear even with no messages. A FlagEvent with a true flag
 * on RxBus reloads the list while the screen lives; that subscription is ended in onDestroy.
 */
package com.draverex.niaoda.app.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.SystemMessageAdapter2;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.SystemMessageManager;
import com.draverex.niaoda.app.event.FlagEvent;
import com.draverex.niaoda.app.data.model.SystemMessageCategory;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.tools.EventBus.RxBus;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SystemMessageActivity extends SwipeBackActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private SystemMessageAdapter2 adapter;
    /**
     * Kept so onDestroy can end the RxBus subscription.
     */
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_message);
        setTitle(R.string.mine_system_message);
        initList();
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "站内信界面", "进入站内信界面");
    }

    private void initList() {
        listView = (ListView) findViewById(R.id.system_message_listview);
        adapter = new SystemMessageAdapter2(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        loadCategories();
        subscription = RxBus.getInstance().toObservable(FlagEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new IgnoreErrorSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleEvent((FlagEvent)o);
                    }

                    public void handleEvent(FlagEvent event){
                        // Only a true flag triggers a reload; false events are ignored.
                        if(event.getFlag()){
                            loadCategories();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the subscription so later FlagEvents no longer reload into a destroyed screen.
        RxBus.unsubscribeQuietly(subscription);
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "站内信界面", "退出站内信界面");
    }

    private void loadCategories() {
        SystemMessageManager.getInstance().getCategories().subscribe(new IgnoreErrorSubscriber() {
            @Override
            public void onNext(Object o) {
                applyCategories((List<SystemMessageCategory>)o);
            }

            public void applyCategories(List<SystemMessageCategory> categories){
                // A null result is treated as an empty list, which then receives both default
                // entries.
                if(categories == null){
                    categories = new ArrayList<SystemMessageCategory>();
                }
                appendMissingCategories(categories);
                adapter.setCategories(categories);
            }
        });
    }

    // adds an empty entry for each default category the loaded list lacks
    private void appendMissingCategories(List<SystemMessageCategory> categories){
        List<String> defaultCategories = defaultCategories();
        for(SystemMessageCategory category : categories){
            // Loaded type like_article covers the default like entry and comment_article covers
            // comment; any other type removes a default of the same name. For example, a loaded
            // list of like_article and follow leaves only comment, so one comment entry is
            // appended.
            if("like_article".equals(category.getType())){
                defaultCategories.remove("like");
            }else if("comment_article".equals(category.getType())){
                defaultCategories.remove("comment");
            }else {
                defaultCategories.remove(category.getType());
            }
        }
        for(String s : defaultCategories){
            categories.add(new SystemMessageCategory(s));
        }
    }

    private List<String> defaultCategories(){
        List<String> result = new ArrayList<String>();
        result.add("comment");
        result.add("like");
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        SystemMessageCategory category = adapter.getCategory(i);
        if (category != null) {
            openCategoryList(category);
            markCategoryRead(category);
        }
    }

    private void openCategoryList(SystemMessageCategory category) {
        Intent intent = new Intent(this, SystemMessageListActivity.class);
        intent.putExtra("me.everlive.jiayu.ui.mine.MESSAGE", category);
        startActivity(intent);
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "站内信界面", "点击查看 [" + category.getType() + "] 站内信列表");
    }

    private void markCategoryRead(SystemMessageCategory category) {
        // The unread count is cleared locally and the adapter refreshed so the row updates at once
        // without reloading the categories.
        category.setUnreadCount(0);
        SystemMessageManager.getInstance().markRead(category.getType());
        adapter.notifyDataSetChanged();
    }
}
