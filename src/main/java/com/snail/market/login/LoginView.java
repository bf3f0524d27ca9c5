package com.snail.market.login;

import com.snail.market.modem.Account;

import java.util.List;

/**
 * Callbacks of the account and server presenters. One event may carry several names on different
 * screens: the presenters call the first, and the defaults lead on to the others.
 */
public interface LoginView extends LoadingView {

    default void showGames(List<String> games) {
        onGameListLoaded(games);
    }

    default void onGameListLoaded(List<String> games) {
    }

    default void showDistricts(List<String> districts) {
        onDistrictListLoaded(districts);
    }

    default void onDistrictListLoaded(List<String> districts) {
    }

    default void showServers(List<String> servers) {
        onServerListLoaded(servers);
    }

    default void onServerListLoaded(List<String> servers) {
    }

    /** ServerPresenter.selectGame remembered a game. */
    default void onGameChanged(String game) {
    }

    /** The network is back: the game list should be loaded again, with this text if that fails. */
    default void requestGames(String error) {
    }

    default void onLoginSuccess(Account account) {
        onAccountLoaded(account);
    }

    default void onAccountLoaded(Account account) {
    }

    /** The server no longer knows the session: log in again. */
    default void onPasswordRequested() {
        onLoginRequested();
    }

    default void onLoginRequested() {
    }

    /** No login account, a session the server no longer knows, or a logout that ended. */
    default void onAccountInvalid(Account account) {
    }

    default void showMessage(String message) {
        showError(message);
    }

    default void showError(String error) {
    }

    default void onCodeSent() {
        showSentToast();
    }

    default void showSentToast() {
    }

    /** The page must close, say when a new login after an expired session was refused. */
    default void closePage() {
        onFinishRequested();
    }

    default void onFinishRequested() {
        onCloseRequested();
    }

    default void onCloseRequested() {
        finishActivity();
    }

    default void finishActivity() {
    }
}
