/*
 * Builds the submission object that matches the type extra of an Intent. It also defines the enum
 * of submission types and their numeric codes. create picks the subclass, lets the constructor
 * read the ids, and then stamps the type onto the result. getCode and fromCode convert between a
 * type and its number with their own switches.
 */
package cn.dordator.news.feature.common;

import android.content.Intent;

public class SubmitDataFactory {

    /**
     * Each of the seven enum constants has its own case. The type field is assigned only after
     * construction, so no constructor can read it.
     */
    public static SubmitData create(Intent intent) {
        SubmitData result;
        // A missing KEY_TYPE extra makes this switch on null, which throws a NullPointerException.
        switch ((SubmitDataType) intent.getSerializableExtra(SubmitDataImpl.KEY_TYPE)) {
            case TYPE_COMPATIBLE:
                result = new SubmitData(intent);
                break;
            case TYPE_LIFE_COMMUNITY:
                result = new LifeCommunity(intent);
                break;
            case TYPE_LIFE_COMMUNITY_REPLY:
                result = new LifeCommunityReply(intent);
                break;

            case TYPE_LIFE_REPLY:
                result = new LifeReply(intent);
                break;
            case TYPE_HOTLINE_REPLY_TO_REPLY:
                result = new HotlineReplyToReply(intent);
                break;
            case TYPE_NEWS_REPLY_TO_COMMENT://新闻评论回复
                result = new NewsCommentReply(intent);
                break;
            case TYPE_NEWS_COMMENT:
                result = new NewsComment(intent);
                break;

            // The message reads the extra again, so the text shows the same value the switch saw.
            default:
                throw new IllegalArgumentException("could not handle this type:"
                        + intent.getSerializableExtra(SubmitDataImpl.KEY_TYPE));
        }

        // The value is read a second time because the switch did not keep it. For example, an
        // Intent carrying TYPE_NEWS_COMMENT yields a NewsComment whose type is TYPE_NEWS_COMMENT.
        result.type = (SubmitDataType) intent.getSerializableExtra(SubmitDataImpl.KEY_TYPE);
        return result;
    }

    /**
     * Each constant carries a number that getCode and fromCode map both ways. For example, 8 maps
     * to TYPE_NEWS_COMMENT and 21 maps to TYPE_LIFE_COMMUNITY_REPLY.
     */
    public enum SubmitDataType {
        TYPE_COMPATIBLE(10),

        TYPE_LIFE_COMMUNITY(1),

        TYPE_LIFE_REPLY(2),

        TYPE_LIFE_COMMUNITY_REPLY(21),

        TYPE_HOTLINE_REPLY_TO_REPLY(5),

        TYPE_NEWS_REPLY_TO_COMMENT(9),

        TYPE_NEWS_COMMENT(8);

        private int code = 0;

        SubmitDataType(int code) {
            this.code = code;
        }

        /**
         * The result comes from the switch rather than from the code field, so the two must be
         * kept in step by hand. A null type makes the switch throw a NullPointerException.
         */
        public static int getCode(SubmitDataType type) {
            int code = -1;
            switch (type) {
                case TYPE_LIFE_REPLY:
                    code = 2;
                    break;
                case TYPE_LIFE_COMMUNITY_REPLY:
                    code = 21;
                    break;
                case TYPE_HOTLINE_REPLY_TO_REPLY:
                    code = 5;
                    break;
                case TYPE_NEWS_REPLY_TO_COMMENT:
                    code = 9;
                    break;
                case TYPE_NEWS_COMMENT:
                    code = 8;
                    break;
                case TYPE_LIFE_COMMUNITY:
                    code = 1;
                    break;

                case TYPE_COMPATIBLE:
                    code = 10;
                    break;

            }

            return code;
        }

        /**
         * A number with no case, such as 3 or 0, leaves type null, so callers must handle a null
         * result.
         */
        public static SubmitDataType fromCode(int code) {
            SubmitDataType type = null;
            switch (code) {
                case 1:
                    type = TYPE_LIFE_COMMUNITY;
                    break;
                case 2:
                    type = TYPE_LIFE_REPLY;
                    break;
                case 5:
                    type = TYPE_HOTLINE_REPLY_TO_REPLY;
                    break;
                case 8:
                    type = TYPE_NEWS_COMMENT;
                    break;
                case 9:
                    type = TYPE_NEWS_REPLY_TO_COMMENT;
                    break;
                case 10:
                    type = TYPE_COMPATIBLE;
                    break;

                case 21:
                    type = TYPE_LIFE_COMMUNITY_REPLY;
                    break;
            }
            return type;
        }

    }

}
