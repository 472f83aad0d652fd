package com.miui.userguide;

import com.miui.userguide.api.IApi;
import com.miui.userguide.api.ICommonService;
import com.miui.userguide.util.ExceptionUtil;

import java.util.Objects;

/**
 * A runnable that posts a footmark through {@link ICommonService}.
 * 
 * @see ICommonService#postMark(int, String)
 * 
 */
public class MarkTask implements Runnable {

    private final IApi api;
    private final String content;
    /**
     * Assigned only in the constructor.
     */
    private int markId;

    /**
     * Create a MarkTask with given api, int of mark and content.
     * 
     * @param api a {@link IApi}
     * @param markId a mark id
     * @param content a content, stored as {@code String.valueOf(content)}
     * @throws NullPointerException if api is null.
     */
    public MarkTask(IApi api, int markId, String content) {
        this.api = Objects.requireNonNull(api);
        this.markId = markId;
        // A null content is stored as the text "null".
        this.content = String.valueOf(content);
    }

    @Override
    public void run() {
        try {
            ICommonService service = api.getService(ICommonService.class);
            // Exceptions are logged with the content and swallowed, never thrown from run().
            // Errors still propagate.
            service.postMark(markId, content).execute();
        } catch (Exception e) {
            ExceptionUtil.logAndReport(e, "updateFootmark fail %s", content);
        }
    }

}
