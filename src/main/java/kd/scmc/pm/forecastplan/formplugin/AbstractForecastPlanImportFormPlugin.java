/*
 * Runs a file-import dialog: the user uploads a file, presses OK, and a background task parses it
 * while a progress bar polls the page cache. The page cache is the only state shared between the
 * UI ticks and the worker thread. The worker writes progress, tip, validation errors, the JSON
 * result or an exception message under fixed keys. On every later tick, onProgress reads those
 * keys, checking the exception first, then validation errors, then the result. The first key found
 * decides whether the dialog shows a tip, shows an error, or returns the result to its parent and
 * closes.
 */
package kd.scmc.pm.forecastplan.formplugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.threads.impl.RequestContextRunnable;

public class AbstractForecastPlanImportFormPlugin extends AbstractFormPlugin implements UploadListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(AbstractForecastPlanImportFormPlugin.class);
    private static final String ATTACHMENTPANEL = "attachmentpanelap";
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_VIEW = "btn_view";
    /**
     * Read by the BTN_VIEW click to download a file.
     */
    private static final String CACHEKEY_URL = "errorFileUrl";
    private static final String CACHEKEY_TIP = "tip";
    private static final String CACHEKEY_PROGRESS = "progress";
    private static final String CACHEKEY_COMPLETE = "complete";
    private static final String CACHEKEY_EXCEPTION = "exception";
    private static final String CACHEKEY_VALIDATE_ERROR = "validate_error";
    /**
     * The row-count and all-error keys are written by setRowCache and setAllError and cleared by
     * removeCache when a run ends.
     */
    private static final String CACHEKEY_ALL_ROW = "cache_all_row";
    private static final String CACHEKEY_SUCCESS_ROW = "cache_success_row";
    private static final String CACHEKEY_IS_ERROR = "cache_is_error";
    private static final int MAX_COLWIDTH = 18215;
    protected static final int DEFAULT_BATCHSIZE = 100;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // beforeClick and click only act on these two buttons; the upload and progress listeners
        // must be registered here, or onProgress never runs.
        this.addClickListeners(new String[]{BTN_OK, BTN_VIEW});
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // BTN_VIEW stays hidden until something shows it, and it is hidden again after each
        // download.
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_VIEW});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        // Cancelling here stops click from running, so no progress bar or background parse starts
        // without an uploaded file.
        if (StringUtils.equals(BTN_OK, control.getKey())) {
            List<Map<String, Object>> attachmentDataList = this.getAttachmentData();
            if (attachmentDataList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先上传文件", "AbstractForecastPlanImportFormPlugin_0", "scmc-pm-forecast", new Object[0]));
                evt.setCancel(true);
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            // Starting the bar makes the platform call onProgress on each tick; the first tick is
            // what launches the parse.
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在解析...", "AbstractForecastPlanImportFormPlugin_1", "scmc-pm-forecast", new Object[0])));
            ProgressBar progressBar = this.getControl(PROGRESSBARAP);
            progressBar.start();
        } else if (BTN_VIEW.equals(key)) {
            // Downloads the file whose URL is cached under errorFileUrl.
            String tempUrl = this.getPageCache().get(CACHEKEY_URL);
            IFormView view = this.getView();
            view.download(tempUrl);
            view.setVisible(Boolean.FALSE, new String[]{BTN_VIEW});
        }

    }

    public void onProgress(ProgressEvent progressEvent) {
        // The cached progress is 0 only when no run is in flight, because removeCache clears the
        // key at the end of each run.
        int progress = this.getProgress();
        if (progress == 0) {
            // first tick: start parsing in a background thread
            this.setProgress(1);
            this.setTip(ResManager.loadKDString("正在解析...", "AbstractForecastPlanImportFormPlugin_1", "scmc-pm-forecast", new Object[0]));
            // The worker thread gets a request context built for the thread pool, so execute can
            // use the page cache and the platform services.
            RequestContext rc = RequestContextCreator.createForThreadPool();
            Runnable runnable = new RequestContextRunnable(() -> this.execute(), rc);
            ThreadPools.executeOnce(this.getClass().getName(), runnable);
        } else {
            // The checks run in a fixed order, so a run that cached validation errors reports them
            // even though execute also caches a result in the same run.
            IFormView view = this.getView();
            IPageCache pageCache = this.getPageCache();
            String exceptionStack = pageCache.get(CACHEKEY_EXCEPTION);
            String validateError = pageCache.get(CACHEKEY_VALIDATE_ERROR);
            String completed = pageCache.get(CACHEKEY_COMPLETE);
            // Each terminal branch stops the bar and clears the run keys before acting, so a later
            // OK press starts again from progress 0.
            if (exceptionStack != null) {
                ProgressBar progressBar = (ProgressBar) progressEvent.getSource();
                progressBar.stop();
                this.removeCache();
                view.hideLoading();
                view.showTipNotification(exceptionStack);
            } else if (validateError != null && !validateError.isEmpty()) {
                // The errors are joined with no separator, so each string must carry its own
                // punctuation or line break.
                List<String> validateErrors = SerializationUtils.fromJsonString(validateError, List.class);
                ProgressBar progressBar = (ProgressBar) progressEvent.getSource();
                progressBar.stop();
                this.removeCache();
                view.hideLoading();
                StringBuilder errorMsg = new StringBuilder();
                validateErrors.forEach((errorStr) -> {
                    errorMsg.append(errorStr);
                });
                this.getView().showErrorNotification(errorMsg.toString());
            } else if (completed != null) {
                ProgressBar progressBar = (ProgressBar) progressEvent.getSource();
                progressBar.stop();
                this.removeCache();
                // The parent receives the cached string as is, which after execute is the
                // JSON-serialized result map.
                view.returnDataToParent(completed);
                view.close();
            } else {
                // While no terminal key is set, the dialog keeps showing the latest tip and the
                // progress number that the worker last cached.
                String tip = this.getTip();
                view.showProgressLoading(new LocaleString(tip), progress);
            }
        }
    }

    /**
     * Subclasses can call this from dealData to move the bar; the next tick displays the new
     * value.
     */
    protected void setProgress(int progress) {
        this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(progress));
    }

    private int getProgress() {
        String str = this.getPageCache().get(CACHEKEY_PROGRESS);
        // A missing or blank value counts as 0, which onProgress treats as the first tick.
        return StringUtils.isBlank(str) ? 0 : Integer.parseInt(str);
    }

    protected void setTip(String tip) {
        this.getPageCache().put(CACHEKEY_TIP, tip);
    }

    private String getTip() {
        return this.getPageCache().get(CACHEKEY_TIP);
    }

    /**
     * Writes the string true under the result key, so onProgress passes true to the parent unless
     * execute later overwrites the key with the JSON result.
     */
    protected void setCompleted() {
        this.getPageCache().put(CACHEKEY_COMPLETE, String.valueOf(true));
    }

    protected void setExceptionStack(Exception exception) {
        StackTraceElement[] stackTrace = exception.getStackTrace();
        String message = exception.getMessage();
        // The exception message is used when it is not blank; otherwise the stack frames are
        // joined one per line. The chosen text is put into the localized template's %1$s
        // placeholder.
        String stack = StringUtils.isBlank(message) ? Arrays.stream(stackTrace).map(StackTraceElement::toString).collect(Collectors.joining("\n")) : message;
        this.getPageCache().put(CACHEKEY_EXCEPTION, String.format(ResManager.loadKDString("解析EXCEL文件出错 : %1$s", "AbstractForecastPlanImportFormPlugin_3", "scmc-pm-forecast", new Object[0]), stack));
    }

    private void execute() {
        // try-with-resources closes the uploaded file's stream once dealData returns or throws.
        try (InputStream inputStream = this.getInputStream()) {
            Map<String, List<Object>> result = new HashMap(10);
            List<String> validateErrors = new ArrayList();
            // dealData fills result and validateErrors in place; both are then serialized to JSON
            // for the UI thread.
            this.dealData(inputStream, result, validateErrors);
            // The validation errors are cached before the result, so no tick sees the result
            // without them. Both keys may be set after one run.
            if (!validateErrors.isEmpty()) {
                this.getPageCache().put(CACHEKEY_VALIDATE_ERROR, SerializationUtils.toJsonString(validateErrors));
            }
            this.getPageCache().put(CACHEKEY_COMPLETE, SerializationUtils.toJsonString(result));
        } catch (Exception e) {
            logger.error(e);
            this.setExceptionStack(e);
        }

    }

    /**
     * Counts are stored as decimal strings, for example 120 and 118 for 120 rows read and 118
     * imported.
     */
    protected void setRowCache(int allRow, int successRow) {
        this.getPageCache().put(CACHEKEY_ALL_ROW, String.valueOf(allRow));
        this.getPageCache().put(CACHEKEY_SUCCESS_ROW, String.valueOf(successRow));
    }

    protected void setAllError(boolean isError) {
        this.getPageCache().put(CACHEKEY_IS_ERROR, String.valueOf(isError));
    }

    /**
     * Clears the per-run keys. tip is not removed here.
     */
    private void removeCache() {
        this.getPageCache().remove(CACHEKEY_PROGRESS);
        this.getPageCache().remove(CACHEKEY_COMPLETE);
        this.getPageCache().remove(CACHEKEY_EXCEPTION);
        this.getPageCache().remove(CACHEKEY_VALIDATE_ERROR);
        this.getPageCache().remove(CACHEKEY_IS_ERROR);
        this.getPageCache().remove(CACHEKEY_ALL_ROW);
        this.getPageCache().remove(CACHEKEY_SUCCESS_ROW);
    }

    /**
     * Only the first uploaded attachment is read. Its URL query must carry configKey and id, which
     * locate the file content in the temporary file cache.
     */
    private InputStream getInputStream() {
        List<Map<String, Object>> attachmentDataList = this.getAttachmentData();
        Map<String, Object> attachmentData = attachmentDataList.get(0);
        String fileUrl = (String) attachmentData.get("url");
        Map<String, String> parseUrl = this.parseUrl(fileUrl);
        TempFileCacheDownloadable downLoadCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content content = downLoadCache.get(parseUrl.get("configKey"), parseUrl.get("id"));
        return content.getInputStream();
    }

    private List<Map<String, Object>> getAttachmentData() {
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENTPANEL);
        return attachmentPanel.getAttachmentData();
    }

    /**
     * The base body is empty, so a run without an override caches an empty result map, caches no
     * errors, and returns "{}" to the parent.
     */
    protected void dealData(InputStream excelInputStream, Map<String, List<Object>> result, List<String> validateErrors) {
    }

    // splits the query part of the url into key/value pairs
    private Map<String, String> parseUrl(String url) {
        // For "...?configKey=k1&id=42", the query part is split on & and then on =, giving
        // {configKey=k1, id=42}. A value containing = keeps only the text before the second =. The
        // URL must contain ? and every pair must contain =, or indexing throws.
        String[] pairStr = url.split("\\?");
        String[] pairs = pairStr[1].split("&");
        Map<String, String> result = new HashMap(2);
        for (String pair : pairs) {
            String[] p = pair.split("=");
            result.put(p[0], p[1]);
        }

        return result;
    }
}
