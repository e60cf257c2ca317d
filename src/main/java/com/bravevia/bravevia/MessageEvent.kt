/*
 * Pairs each message kind with the eventName string a page sends for it. The bridge tests post
 * these strings either as a bare JSON string or as the name field of a JSON object.
 */
package com.bravevia.bravevia

/**
 * The messages pages post to the app through window.OjiAndroid.postMessage.
 */
enum class MessageEvent(val eventName: String) {
    UserSessionCreated("user-session-created"),
    UserSessionDestroyed("user-session-destroyed"),
    SignupCompleted("signup-completed"),
    SignupWizardCompleted("signup-wizard-completed"),
    PasswordResetCompleted("password-reset-completed"),
    EditTeamCompleted("edit-team-completed"),
    EditUserCompleted("edit-user-completed"),
    DisplayDiscoverTab("display-discover-tab"),
    SetAppToken("set-app-token"),
    ShareCard("share-card"),
    OpenModal("open-modal"),
    CloseModal("close-modal")
}
