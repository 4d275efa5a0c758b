/*
 * Models a greeting payload that Gson deserializes into a banner slider, a keyword list and a list
 * of slogans. getGreeting picks a slogan for the current moment. It derives a season from the
 * month and an am/pm bucket from the hour, filters the slogans with Slogan.isMismatch, then
 * chooses one of the survivors at random. It falls back to a string resource when no slogans were
 * delivered or none match. SliderImage hands its src to the Banner as the image to show.
 */
package com.draverex.niaoda.app.data.model;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.Banner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class Greetings {
    @SerializedName("slider") private Slider slider;
    @SerializedName("keywords") private List<String> keywords;
    @SerializedName("slogans") private List<Slogan> slogans;

    public Slider getSlider() {
        return slider;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<Slogan> getSlogans() {
        return slogans;
    }

    public String getGreeting() {
        // A null list means the key was missing. An empty list passes through and reaches the
        // default via the isEmpty check below.
        if (slogans == null) {
            return NDApplication.getResString(R.string.default_greetings);
        }
        Calendar calendar = Calendar.getInstance();
        String season;
        // Seasons follow the month: March to May is spring, June to August summer and September to
        // November autumn. December, January and February fall to the default, winter.
        switch (calendar.get(Calendar.MONTH)) {
            case Calendar.MARCH:
            case Calendar.APRIL:
            case Calendar.MAY:
                season = Slogan.SPRING;
                break;
            case Calendar.JUNE:
            case Calendar.JULY:
            case Calendar.AUGUST:
                season = Slogan.SUMMER;
                break;
            case Calendar.SEPTEMBER:
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
                season = Slogan.AUTUMN;
                break;
            default:
                season = Slogan.WINTER;
                break;
        }
        String time = Slogan.PM;
        // Both bounds are inclusive on the hour of day, so 06:00 through 18:59 count as am and
        // 19:00 through 05:59 as pm. For example, 18:30 gives hour 18, which is am.
        if (calendar.get(Calendar.HOUR_OF_DAY) <= 18 && calendar.get(Calendar.HOUR_OF_DAY) >= 6) {
            time = Slogan.AM;
        }
        List<Slogan> slogansFilter = filterSlogans(season, time);
        // A new Random is made on each call, so repeated calls with several matching slogans can
        // return different ones.
        return slogansFilter.isEmpty()
              ? NDApplication.getResString(R.string.default_greetings)
              : slogansFilter.get(new Random().nextInt(slogansFilter.size())).getSlogan();
    }

    /**
     * Keeps the input order. It relies on getGreeting having already returned early for a null
     * slogans list.
     */
    private List<Slogan> filterSlogans(String season, String time) {
        List<Slogan> filtered = new ArrayList<>();
        for (Slogan slogan : slogans) {
            if (!slogan.isMismatch(season, time)) {
                filtered.add(slogan);
            }
        }
        return filtered;
    }

    public static class Slider {
        @SerializedName("image") List<SliderImage> images;

        public List<SliderImage> getImages() {
            return images;
        }

        public static class SliderImage implements Banner.BannerItem {
            @SerializedName("src") private String src;
            @SerializedName("url") private String url;

            public String getSrc() {
                return src;
            }

            public void setSrc(String src) {
                this.src = src;
            }

            public String getUrl() {
                return url;
            }

            /**
             * The banner shows src; url is exposed separately through getUrl.
             */
            @Override public String getImageUrl() {
                return src;
            }
        }
    }

    public static class Slogan {
        @SerializedName("season") private String season;
        @SerializedName("time") private String time;
        @SerializedName("slogan") private String slogan;

        /**
         * Each slogan's season and time are compared against these lower-case values with
         * case-sensitive equals.
         */
        static String SPRING = "spring";
        static String SUMMER = "summer";
        static String AUTUMN = "autumn";
        static String WINTER = "winter";

        static String AM = "am";
        static String PM = "pm";

        public String getSlogan() {
            return slogan;
        }

        /**
         * An empty or missing season or time on the slogan acts as a wildcard. For example, a
         * slogan with season "" and time "pm" matches in any season at 20:00, but mismatches at
         * 10:00, when time is "am".
         */
        public boolean isMismatch(String season, String time) {
            return (!StringUtils.isEmpty(this.season) && !this.season.equals(season))
                  || (!StringUtils.isEmpty(this.time) && !this.time.equals(time));
        }
    }
}
