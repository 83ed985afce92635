package com.facebook.share.internal;

import com.facebook.share.model.ShareContent;

/**
 * Stand-in for the Facebook SDK's feed content: a link with its name, caption and description.
 */
public final class ShareFeedContent extends ShareContent {
    /**
     * These fields are public here, whereas the SDK class keeps them private behind getters such
     * as getLink.
     */
    public final String link, linkName, linkCaption, linkDescription;

    private ShareFeedContent(Builder b) {
        link = b.link;
        linkName = b.linkName;
        linkCaption = b.linkCaption;
        linkDescription = b.linkDescription;
    }

    public static final class Builder {
        private String link, linkName, linkCaption, linkDescription;

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Builder setLinkName(String linkName) {
            this.linkName = linkName;
            return this;
        }

        public Builder setLinkCaption(String linkCaption) {
            this.linkCaption = linkCaption;
            return this;
        }

        public Builder setLinkDescription(String linkDescription) {
            this.linkDescription = linkDescription;
            return this;
        }

        public ShareFeedContent build() {
            return new ShareFeedContent(this);
        }
    }
}
