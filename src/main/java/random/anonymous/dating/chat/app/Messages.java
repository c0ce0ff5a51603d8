/*
 * Holds one chat message as a plain data object. DataSnapshot.getValue(Class) creates it through
 * the no-argument constructor and fills it through setters named after the stored children, so
 * each stored field needs a matching setter.
 */
package random.anonymous.dating.chat.app;

/**
 * One chat message as sendMessage stores it under Messages/<sender>/<receiver>/<key>, read back by
 * the list with getValue(Messages.class).
 */
public class Messages {

    /**
     * postimageurl is empty for a text message and holds the picture's download URL otherwise.
     */
    private String message, from, postimageurl;
    private long time;

    public Messages() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getPostimageurl() {
        return postimageurl;
    }

    public void setPostimageurl(String postimageurl) {
        this.postimageurl = postimageurl;
    }
}
