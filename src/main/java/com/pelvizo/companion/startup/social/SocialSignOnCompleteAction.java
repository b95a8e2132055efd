package com.pelvizo.companion.startup.social;

/**
 * What a screen does once a social sign-on has signed the user in.
 */
public interface SocialSignOnCompleteAction {
    void socialSignOnComplete();
}
