/*
 * A Glide model loader that draws a group's avatar from its members' avatars instead of fetching
 * an image. Glide gets a loader from the factory, asks it for a fetcher per request, and the
 * fetcher builds the picture with AvatarGenerator at the requested size and returns it as a
 * stream.
 */
package com.draverex.niaoda.app.core.contacts;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.common.tools.AvatarGenerator;
import com.draverex.niaoda.common.util.ImageUtil;

import java.io.InputStream;

/**
 * 群组头像加载类
 */
public class GroupAvatarLoader implements ModelLoader {

    @Override
    public DataFetcher getResourceFetcher(Object data, int width, int height) {
        // Glide passes the model untyped; it must be a Group.
        return createFetcher((Group) data, width, height);
    }

    public DataFetcher<InputStream> createFetcher(Group group, int width, int height) {
        return new GroupAvatarFetcher(group, width, height);
    }

    private static class GroupAvatarFetcher implements DataFetcher {

        private Group group = null;
        private int width = -1;
        private int height = -1;
        private boolean cancelled = false;

        @Override
        public Object loadData(Priority priority) {
            return loadAvatarStream(priority);
        }

        GroupAvatarFetcher(Group group, int width, int height) {
            this.group = group;
            this.width = width;
            this.height = height;
        }

        public InputStream loadAvatarStream(Priority priority) {
            // Builds the image at load time; once cancel has run, null is returned.
            return cancelled ? null : ImageUtil.toInputStream(AvatarGenerator.generateGroupAvatar(
                    group.getMembersAvatar(), width, height), 75);
        }

        @Override
        public void cleanup() {
        }

        @Override
        public String getId() {
            // Glide's cache key: id plus member count, so adding or removing a member gives a
            // fresh avatar.
            return group.getId() + ":" + group.getNumMember();
        }

        @Override
        public void cancel() {
            // Only checked before drawing starts, so a cancel during generation does not stop it.
            this.cancelled = true;
        }
    }

    public static class GroupAvatarLoaderFactory implements ModelLoaderFactory<Group, InputStream> {

        @Override
        public ModelLoader<Group, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Each build returns a new, stateless loader.
            return new GroupAvatarLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
