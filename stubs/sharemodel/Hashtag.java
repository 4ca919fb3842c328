// Stand-in for the Facebook share model's hashtag.
package sharemodel;

public class Hashtag {
    private final String tag;

    private Hashtag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public static class Builder {
        private String tag;

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Hashtag build() {
            return new Hashtag(tag);
        }
    }
}
