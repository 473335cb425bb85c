// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * An open form (a page). Every user action is one request: fresh plug-in instances and
 * controls, getEntityType, registerListener, then the action's events. The page cache, the
 * model's data, messages and what the user sees of controls live with the page.
 */
public class FormView implements IFormView {
    private static final Log log = LogFactory.getLog(FormView.class);
    private static final AtomicLong pageIds = new AtomicLong();
    private static final Map<String, FormView> pages = Collections.synchronizedMap(new java.util.LinkedHashMap<>());

    final Meta.Form meta;
    final FormShowParameter parameter;
    private final FormView parent;
    private final boolean list;
    private final PageCache pageCache = new PageCache();
    private Model model;
    private MainEntityType entityType;
    private volatile List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> controlStates = new ConcurrentHashMap<>();
    private final Set<String> updated = Collections.synchronizedSet(new LinkedHashSet<>());
    final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());
    final List<Object[]> clientCalls = Collections.synchronizedList(new ArrayList<>());
    final ListSelectedRowCollection listSelection = new ListSelectedRowCollection();
    ConfirmCallBackListener confirm;
    String loading;
    private boolean closed;
    private Object returnData;
    private boolean ticking;

    private FormView(FormShowParameter parameter, FormView parent) {
        this.meta = Meta.form(parameter.getFormId());
        this.parameter = parameter;
        this.parent = parent;
        this.list = parameter instanceof ListShowParameter;
        parameter.setPageId(meta.key + "-" + pageIds.incrementAndGet());
    }

    /** Opens a form: plug-ins, then loadCustomControlMetas, getEntityType, registerListener, data, binding. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = new FormView(parameter, parent);
        pages.put(view.getPageId(), view);
        view.request(true, view::load);
        return view;
    }

    private void load() {
        if (list) {
            return;
        }
        model = new Model(this, entityType);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            model.setData(Orm.load(entityType, new QFilter[]{new QFilter("id", "=", pk)}).get(0));
        } else {
            BizDataEventArgs args = new BizDataEventArgs();
            fire(p -> p.createNewData(args));
            DynamicObject data = (DynamicObject) args.getDataEntity();
            if (data == null) {
                data = new DynamicObject(entityType);
                Meta.applyDefaults(meta, data);
            }
            model.setData(data);
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        updated.addAll(meta.entries.keySet());
    }

    /** One user action: fresh plug-ins and controls, getEntityType, registerListener, then the action. */
    public synchronized void request(boolean opening, Runnable action) {
        controls.clear();
        updated.clear();
        List<AbstractFormPlugin> fresh = new ArrayList<>();
        List<String> names = new ArrayList<>(list ? meta.listPlugins : meta.plugins);
        names.addAll(parameter.getCustPlugins());
        for (String name : names) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                fresh.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        plugins = fresh;
        if (opening) {
            LoadCustomControlMetasArgs args = new LoadCustomControlMetasArgs(parameter);
            fire(p -> p.loadCustomControlMetas(args));
            args.getItems().forEach(item -> controlState((String) item.get("id")).put("meta", item));
        }
        if (!list) {
            GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(Meta.type(meta.key));
            fire(p -> p.getEntityType(args));
            entityType = args.getNewEntityType() == null ? args.getOriginalEntityType() : args.getNewEntityType();
            if (model != null) {
                model.setType(entityType);
            }
        }
        fire(p -> p.registerListener(new EventObject(this)));
        action.run();
        for (String key : new ArrayList<>(updated)) {
            Control control = meta.entry(key) == null ? null : getControl(key);
            if (control instanceof EntryGrid) {
                EntryGridBindDataEvent event = new EntryGridBindDataEvent(control);
                ((EntryGrid) control).getDataBindListeners().forEach(l -> l.entryGridBindData(event));
            }
        }
        if (closed && parent != null && pages.remove(getPageId()) != null) {
            CloseCallBack callBack = parameter.getCloseCallBack();
            if (callBack != null) {
                parent.request(false, () -> parent.plugin(callBack.getClassName())
                        .closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData)));
            }
        }
        if (!ticking) {
            ticking = true;
            try {
                for (int tick = 0; tick < 3000 && !closed && !runningBars().isEmpty(); tick++) {
                    Thread.sleep(20);
                    request(false, this::tick);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                ticking = false;
            }
        }
    }

    private List<String> runningBars() {
        List<String> keys = new ArrayList<>();
        controlStates.forEach((key, state) -> {
            if (Boolean.TRUE.equals(state.get("running"))) {
                keys.add(key);
            }
        });
        return keys;
    }

    /** One tick of each started progress bar. */
    private void tick() {
        for (String key : runningBars()) {
            ProgressBar bar = getControl(key);
            ProgressEvent event = new ProgressEvent(bar);
            bar.getProgressListeners().forEach(l -> l.onProgress(event));
        }
    }

    /** Fires an event on every plug-in of the current request. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            event.accept(plugin);
        }
    }

    /** The plug-in of that class in the current request. */
    public AbstractFormPlugin plugin(String className) {
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        throw new IllegalStateException("no plug-in " + className + " on " + meta.key);
    }

    public Map<String, Object> controlState(String key) {
        return controlStates.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    }

    public ListSelectedRowCollection listSelection() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(listSelection);
        return copy;
    }

    void selectList(Object... pks) {
        listSelection.clear();
        for (Object pk : pks) {
            listSelection.add(new ListSelectedRow(pk));
        }
    }

    boolean isList() {
        return list;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    private void message(String kind, String text) {
        messages.add(new String[]{kind, text});
        log.info("[" + getPageId() + "] " + kind + ": " + text);
    }

    // ------------------------------------------------------------------ IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.key;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** onGetControl first, else the control the metadata describes; one instance per request. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(key);
            fire(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : Controls.build(meta, key, list);
            if (control == null) {
                return null;
            }
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : pages.get(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // This is the only service the stub serves; any other type throws, where the platform's
        // view offers further services.
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, method, args) -> clientCalls.add(new Object[]{key, method, args});
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        // The row index is ignored, so the whole control is marked for rebinding, whereas the
        // platform refreshes only that one row of the entry.
        updated.add(key);
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            controlState(key).put("enable" + rowIndex, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            controlState(key).put("visible", visible);
        }
    }

    @Override
    public void showTipNotification(String message) {
        message("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        message("error", message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        // The duration is ignored in this stub, where the platform uses it for how long the notice
        // stays on screen.
        message("success", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // Only the text is recorded. The detail and the message type are dropped, where the
        // platform's message box shows the detail and styles the box by its type.
        message("message", message);
    }

    @Override
    public void showErrMessage(String message, String title) {
        // The title is ignored in this stub, where the platform shows it on the error box.
        message("error", message);
    }

    /** The user answers later through the client; the answer reaches the listener's plug-in. */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        message("confirm", message);
    }

    @Override
    public void showLoading(LocaleString message) {
        loading = message.toString();
    }

    @Override
    public void showProgressLoading(LocaleString message, int progress) {
        loading = message + " " + progress + "%";
    }

    @Override
    public void hideLoading() {
        loading = null;
    }

    /**
     * Opens a child form (modal, or in a container where it replaces the form shown there); its
     * page id is set on the parameter.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            for (FormView child : children()) {
                if (parameter.getOpenStyle().getTargetKey().equals(child.parameter.getOpenStyle().getTargetKey())) {
                    pages.remove(child.getPageId());
                }
            }
        }
        open(parameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void download(String url) {
        // Nothing goes to a browser. The stub resolves the URL to a local temporary file and
        // records its path as a "download" message.
        message("download", TempFiles.get().download(url).toString());
    }

    @Override
    public void invokeOperation(String operateKey) {
        Operations.invoke(this, operateKey);
    }

    /** The stand-in's client reads a view's state directly, so there is nothing to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    // ------------------------------------------------------------------ for the client

    Model model() {
        return model;
    }

    /** Reloads a saved bill's data from the database. */
    void reload() {
        Object pk = model.getDataEntity().getPkValue();
        model.setData(Orm.load(entityType, new QFilter[]{new QFilter("id", "=", pk)}).get(0));
    }

    /** The messages shown so far: {kind, text}. */
    public List<String[]> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** The open child views of this page, oldest first. */
    public List<FormView> children() {
        List<FormView> children = new ArrayList<>();
        synchronized (pages) {
            for (FormView v : pages.values()) {
                if (v.parent == this) {
                    children.add(v);
                }
            }
        }
        return children;
    }

    Map<String, Object> stateOf(String key) {
        return new HashMap<>(controlState(key));
    }
}
