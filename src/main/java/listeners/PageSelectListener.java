package listeners;

/**
 * Receives the review screen's page selection: the gallery adapter hands the selected page to the
 * target activity while this listener is set, and does nothing while it is null.
 */
public final class PageSelectListener {
    /**
     * Kept as given; its type is not checked here.
     */
    public final Object target;

    public PageSelectListener(Object target) {
        this.target = target;
    }
}
