package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's link content, the kind the share dialog is asked about.
 */
public final class ShareLinkContent extends ShareContent {
}
