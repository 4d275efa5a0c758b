/*
 * Auto-scrolling image carousel built on ViewPager: the adapter reports a fixed 100 pages and maps
 * each page onto the item list by modulo, which gives a looping effect. A Timer advances
 * currentPosition every 1.5 seconds on its own thread and posts the Banner itself as a Runnable,
 * so the page change happens in run() on the UI thread. The timer starts when data is set while
 * attached or when the view is attached, and it stops on detach or before new data is applied.
 * Listeners can veto a switch and receive item clicks.
 */
package com.draverex.niaoda.common.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.NDApplication;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Banner extends ViewPager implements Runnable{
	
	public interface BannerItem{
		public String getImageUrl();
	}
    public interface OnSwitchListener {
        /**
         * Return true to consume the switch and leave the pager where it is. isRealPosition is
         * true while the page index still lies inside the item list.
         */
        public boolean onSwitch(Banner banner, int position, boolean isRealPosition);
    }

    public interface OnItemClickListener {
        public void onItemClick(Banner banner, BannerItem model, int position);
    }

    private int currentPosition = 0;
    /**
     * Virtual page count; the timer's position counter wraps at this value.
     */
    private final int maxCount = 100;
    private List<? extends BannerItem> items;
    private Timer timer;
    private TimerTask timerTask;
    private OnSwitchListener switchListener;
    private OnItemClickListener clickListener;
    private BannerAdapter adapter;
    private boolean attached;
    
    public Banner(Context context) {
        super(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setData(List<? extends BannerItem> items){
    	stopTimer();
        this.items = items;
        adapter = new BannerAdapter(getContext());
        setAdapter(adapter);
        currentPosition = 0;
        removeOnPageChangeListener(adapter);
        addOnPageChangeListener(adapter);
        if(attached){
        	startTimer();
        }
    }
    
    public List<? extends BannerItem> getData(){
    	return items;
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.switchListener = listener;
    }

    public void setOnClickBannerItemListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    private class AutoScrollTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread and only increments; the page switch is deferred to the UI
			// thread through post. The counter runs 0 to 99 and then wraps to 0.
			currentPosition = ((currentPosition) + 1) % maxCount;
			post(Banner.this);
		}
	};

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	attached = true;
        // Skips starting when setData already started the timer.
        if(timer == null){
        	startTimer();
        }
    }
    
    private void startTimer(){
    	timer = new Timer();
    	timerTask = new AutoScrollTask();
    	// First switch after 1500 ms, then one every 1500 ms.
    	timer.schedule(timerTask, 1500, 1500);
    }
    
    public void stopTimer(){
    	if(timer != null){
        	timer.cancel();
        	timer = null;
        }
        if(timerTask != null){
        	timerTask.cancel();
        	timerTask=null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	attached = false;
        stopTimer();
    }

    @Override
    public void run() {
    	// The last virtual page jumps back to the last real item: with 3 items, position 99 shows
    	// page 2. Otherwise the virtual index is used directly, and realPositon reduces it into
    	// the list (position 7 with 3 items gives 1).
    	int pageIndex = currentPosition == (maxCount - 1) ? (items ==null ? 0 : items.size() - 1):currentPosition;
    	int realPositon = pageIndex % (items == null ? 1 : items.size());
    	// With null items, isRealPosition is reported as true.
    	if(switchListener == null || !switchListener.onSwitch(Banner.this, realPositon, items == null || pageIndex < items.size())){
    		setCurrentItem(pageIndex);
    	}
    }

    private class BannerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{

        private Context context;

        public BannerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return maxCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	// Maps the virtual page onto the list. With null data the divisor 1 makes every index
        	// 0, and getItem then returns null, so no image is loaded.
        	position = position % (items == null ? 1 : items.size());
        	BannerItem model = getItem(position);
            ImageView item = new ImageView(context);
            item.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(item);
            if(model != null){
            	Glide.with(NDApplication.getAppContext())
	            	 .load(model.getImageUrl())
	            	 .error(R.mipmap.img_ad)
	            	 .placeholder(R.mipmap.img_ad)
	            	 .into(item);
            }
            // The listener carries the reduced list index, so clicks report the real item
            // position.
            ItemClickListener button = (ItemClickListener)item.getTag(R.id.banner_item_click_listener_tag);
            if(button == null){
            	button = new ItemClickListener(position);
            }else{
            	button.position = position;
            }
            item.setTag(R.id.banner_item_click_listener_tag, button);
            item.setOnClickListener(button);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

		/**
		 * Runs after each page transaction. On the last virtual page it moves the pager without
		 * animation to the last real item (with 3 items, 99 goes to 2); page 0 is re-set to
		 * itself.
		 */
		@Override
		public void finishUpdate(ViewGroup container) {
			int index = getCurrentItem();
			if(index == 0){
				setCurrentItem(index, false);
			}else if(index == maxCount - 1){
				index = items  == null ? 0 : items.size() - 1;
				setCurrentItem(index, false);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
		}
    }

	/**
	 * Returns null for out-of-range positions or missing data, which callers check before use.
	 */
	private BannerItem getItem(int position){
		return items == null || items.size() <= position ? null : items.get(position);
	}
	
	private class ItemClickListener implements OnClickListener{

		private int position;
		
		public ItemClickListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			if(clickListener != null){
				clickListener.onItemClick(Banner.this, getItem(position), position);
			}
		}
	}
}
