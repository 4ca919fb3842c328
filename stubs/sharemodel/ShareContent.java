// Stand-in for the Facebook share model's link content: a link and its hashtag text.
package sharemodel;

import android.net.Uri;

public class ShareContent {
    final Uri contentUrl;
    final Hashtag hashtag;

    private ShareContent(Builder builder) {
        contentUrl = builder.contentUrl;
        hashtag = builder.hashtag;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public Hashtag getHashtag() {
        return hashtag;
    }

    public static class Builder {
        private Uri contentUrl;
        private Hashtag hashtag;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setHashtag(Hashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareContent build() {
            return new ShareContent(this);
        }
    }
}
