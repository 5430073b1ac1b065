// Stand-in for the Facebook SDK's Sharer (Facebook can't be reached here): the share result.
package com.facebook.share;

public interface Sharer {

    class Result {
        final String postId;

        public Result(String postId) {
            this.postId = postId;
        }
    }
}
