package com.draverex.niaoda.app.event;

/**
 * Bus event without data: a mobile number was bound to the account.
 */
public class EmptyModel {
}
