/*
 * Carries no data; HomeFragment refreshes its list, refresh spinner and VIP button whenever one of
 * these arrives on the RxBus.
 */
package com.draverex.niaoda.app.ui.home;

public class HomeEvent {

    public HomeEvent(){

    }
}
