package app.notify;

/** Handler of notification result. */
public interface NotifyListener {
    
    /**
     * updated is true when the update was still unread. cancelUser always passes false.
     */
    public void onDone(int userInfoId, boolean updated);
    
    public void onError(int userInfoId, String message);
}
