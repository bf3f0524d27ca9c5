package com.snail.market.login;

/**
 * Progress callbacks of a request. The presenters call the first name of each event; the defaults
 * lead on to the names that other screens implement, so each screen overrides the ones it shows.
 */
public interface LoadingView {

    /** A login is running. */
    default void showLoading() {
    }

    /** A logout is running. */
    default void showLogoutProgress() {
    }

    /** A change is being sent. */
    default void showProgress() {
        showUploadingDialog();
    }

    default void showUploadingDialog() {
    }

    /** A verification code is being sent. */
    default void showSendingProgress() {
        showSendingDialog();
    }

    default void showSendingDialog() {
    }

    /** The request ended, whatever its outcome. */
    default void hideLoading() {
        hideProgress();
    }

    default void hideProgress() {
        dismissDialog();
    }

    default void dismissDialog() {
        dismissLogoutProgress();
    }

    default void dismissLogoutProgress() {
    }
}
