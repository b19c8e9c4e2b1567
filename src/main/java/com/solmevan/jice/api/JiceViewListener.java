/*
 * Callbacks that follow a promotion view through will-show, shown, click, dismissal or error.
 */
package com.solmevan.jice.api;

public interface JiceViewListener {

    /**
     * 推广视图即将显示，推广视图可能还未显示出来，
     * 可以在这里做暂停音频和视频的操作
     */
    void onJiceViewWillShow();

    /**
     * 推广视图已显示，此阶段用户已经看到推广视图内容
     */
    void onJiceViewShowed();

    /**
     * 推广视图被点击
     *
     * @param url 推广内容点击的目标url
     */
    void onJiceViewClicked(String url);

    /**
     * 推广视图被关闭或不满足显示条件，此时要尽快移除推广视图
     */
    void onJiceViewDismissed();

    /**
     * Delivers the failure as message text, not an exception.
     */
    void onJiceViewError(String errorMessage);
}
