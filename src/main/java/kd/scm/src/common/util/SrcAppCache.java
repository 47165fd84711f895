package kd.scm.src.common.util;

import java.io.IOException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.form.IFormView;
import kd.bos.util.JSONUtils;

/**
 * Values kept for one open form (page), such as the page ids of the component views shown in a node
 * bill's form under their component keys. Values are held as JSON in the shared cache, keyed by the
 * form's page id and the key.
 */
public class SrcAppCache {

    private static final String REGION = "scm-src-common";

    /** The value kept under key for this form, or null. */
    public static <T> T get(String key, Class<T> type, IFormView view) {
        // A key never put for this page returns null, and so does one put under another page.
        String text = getCache().get(buildKey(key, view));
        if (null == text) {
            return null;
        }
        try {
            return JSONUtils.cast(text, type);
        } catch (IOException e) {
            // A stored value that no longer parses as the type fails here instead of returning
            // null.
            throw new IllegalStateException(e);
        }
    }

    /** Keeps value under key for this form. */
    public static void put(String key, Object value, IFormView view) {
        try {
            getCache().put(buildKey(key, view), JSONUtils.toString(value));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    private static String buildKey(String key, IFormView view) {
        // Keys are scoped per page, for example page "p1" and key "quote" give "p1_quote". Two
        // open forms never share values.
        return view.getPageId() + '_' + key;
    }
}
