// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Plays the user: opens forms and acts on them, one request per action, and reads back what the
 * user sees. The example, the tests and a person at a JShell all drive forms through it.
 */
public class Client {
    public Client(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    /** Loads a SQL script (class-path resource or file) into the database. */
    public Client load(String script) {
        Db.runScript(script);
        return this;
    }

    /** A new bill, base data record or dynamic form. */
    public FormView openNew(String formId) {
        return open(formId, null);
    }

    /** An existing bill or base data record by its pk; a null pk opens a new one. */
    public FormView open(String formId, Object pk) {
        String kind = Meta.form(formId).kind;
        FormShowParameter parameter = "dynamic".equals(kind) || "report".equals(kind) ? new FormShowParameter() : new BillShowParameter();
        parameter.setFormId(formId);
        if (pk != null) {
            ((BillShowParameter) parameter).setPkId(pk);
        }
        return FormView.open(parameter, null);
    }

    /** The list of an entity. */
    public FormView openList(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter, null);
    }

    public void setValue(FormView view, String key, Object value) {
        view.request(false, () -> view.model().setValue(key, value));
    }

    /**
     * Sets a value on an entry row, which becomes the entry's current row. A cell of a locked row
     * and a value outside the column's range are refused.
     */
    public void setValue(FormView view, String key, Object value, int row) {
        if (locked(view, key, row) || !inRange(view, key, value)) {
            throw new IllegalArgumentException("row " + row + " of " + key + " does not take " + value);
        }
        view.request(false, () -> {
            view.model().setEntryCurrentRowIndex(view.model().entryOf(key), row);
            view.model().setValue(key, value, row);
        });
    }

    public void invoke(FormView view, String operateKey) {
        view.request(false, () -> view.invokeOperation(operateKey));
    }

    /** Clicks a button: beforeClick, then click; a button named like an operation also runs it. */
    public void click(FormView view, String key) {
        view.request(false, () -> {
            Control control = view.getControl(key);
            BeforeClickEvent before = new BeforeClickEvent(control);
            for (ClickListener l : control.getClickListeners()) {
                l.beforeClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            for (ClickListener l : control.getClickListeners()) {
                l.click(new EventObject(control));
            }
            if (view.meta.operations.containsKey(key)) {
                view.invokeOperation(key);
            }
        });
    }

    /** Clicks a toolbar item: beforeItemClick, then itemClick; an item named like an operation also runs it. */
    public void itemClick(FormView view, String toolbarKey, String itemKey) {
        view.request(false, () -> {
            Control toolbar = view.getControl(toolbarKey);
            BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
            for (ItemClickListener l : toolbar.getItemClickListeners()) {
                l.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            for (ItemClickListener l : toolbar.getItemClickListeners()) {
                l.itemClick(new ItemClickEvent(toolbar, itemKey));
            }
            if (view.meta.operations.containsKey(itemKey)) {
                view.invokeOperation(itemKey);
            }
        });
    }

    /** The pks the picker of a basedata field offers on that row (-1 for a header field), or null if cancelled. */
    public List<Object> f7(FormView view, String field, int row) {
        List<List<Object>> shown = new ArrayList<>();
        view.request(false, () -> shown.add(offer(view, field, row)));
        return shown.get(0);
    }

    private List<Object> offer(FormView view, String field, int row) {
        Model model = view.model();
        String entry = model.entryOf(field);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        BasedataEdit edit = view.getControl(field);
        BasedataProp prop = (BasedataProp) model.getDataEntityType().findProperty(field);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(prop.getBaseEntityId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, prop, parameter);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : Orm.load(prop.getBaseEntityId(), parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            pks.add(obj.getPkValue());
        }
        return pks;
    }

    /**
     * Picks basedata through F7: the picks must be among those the picker offers; picks after
     * the first go into new rows below the current one. False if a plug-in cancelled the picker.
     */
    public boolean pick(FormView view, String field, int row, Object... pks) {
        boolean[] done = {false};
        view.request(false, () -> {
            List<Object> offered = offer(view, field, row);
            if (offered == null) {
                return;
            }
            for (Object pk : pks) {
                if (offered.stream().noneMatch(o -> Values.compare(o, pk) == 0)) {
                    throw new IllegalArgumentException("the picker for " + field + " does not offer " + pk);
                }
            }
            Model model = view.model();
            String entry = model.entryOf(field);
            model.setValue(field, pks[0], row);
            for (int i = 1; i < pks.length; i++) {
                int newRow = model.insertEntryRows(entry, row + i, 1)[0];
                model.setValue(field, pks[i], newRow);
            }
            ListSelectedRowCollection picked = new ListSelectedRowCollection();
            for (Object pk : pks) {
                picked.add(new ListSelectedRow(pk));
            }
            BasedataEdit edit = view.getControl(field);
            AfterF7SelectEvent event = new AfterF7SelectEvent(edit, picked, row);
            edit.getAfterF7SelectListeners().forEach(l -> l.afterF7Select(event));
            done[0] = true;
        });
        return done[0];
    }

    /** Uploads a file into an attachment panel, through the temp file cache. */
    public void upload(FormView view, String panelKey, java.nio.file.Path file) {
        view.request(false, () -> {
            try {
                String url = TempFiles.get().save(file.getFileName().toString(), java.nio.file.Files.readAllBytes(file));
                Map<String, Object> attachment = new java.util.HashMap<>();
                attachment.put("url", url);
                attachment.put("name", file.getFileName().toString());
                ((kd.bos.form.control.AttachmentPanel) view.getControl(panelKey)).getAttachmentData().add(attachment);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }

    /** The file of the last download the view started, in the downloads folder; null if none. */
    public java.nio.file.Path lastDownload(FormView view) {
        List<String> downloads = messages(view, "download");
        return downloads.isEmpty() ? null : java.nio.file.Paths.get(downloads.get(downloads.size() - 1));
    }

    /** Chooses rows of a list a form opened for picking: the list returns them and closes. */
    public void returnFromList(FormView list, Object... pks) {
        list.request(false, () -> {
            list.selectList(pks);
            list.returnDataToParent(list.listSelection());
            list.close();
        });
    }

    /** Selects rows of an entry grid. */
    public void selectRows(FormView view, String entryKey, int... rows) {
        view.controlState(entryKey).put("selectRows", rows.clone());
    }

    /** Selects rows of a list by pk. */
    public void selectList(FormView view, Object... pks) {
        view.selectList(pks);
    }

    /** The pks a list shows. */
    public List<Object> listRows(FormView view) {
        List<QFilter> filters = ((ListShowParameter) view.parameter).getListFilterParameter().getQFilters();
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : Orm.load(view.getEntityId(), filters.toArray(new QFilter[0]))) {
            pks.add(obj.getPkValue());
        }
        return pks;
    }

    /**
     * Runs a report form with the filter fields the user set, sorted by a column ("field desc",
     * or null) and with filters on the result's fields; gives the rows shown, one value per
     * report column.
     */
    public ListDataSet runReport(FormView view, String sortInfo, QFilter... headFilters) {
        List<ListDataSet> result = new ArrayList<>();
        view.request(false, () -> {
            try {
                result.add(Reports.run(view, sortInfo, java.util.Arrays.asList(headFilters)));
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get(0);
    }

    /** The columns of the last run of a report form. */
    @SuppressWarnings("unchecked")
    public List<kd.bos.entity.report.AbstractReportColumn> reportColumns(FormView view) {
        return (List<kd.bos.entity.report.AbstractReportColumn>) view.controlState("report").get("columns");
    }

    /** Answers the open confirm: Yes (OK) or No (Cancel). */
    public void confirm(FormView view, boolean yes) {
        view.request(false, () -> {
            kd.bos.form.ConfirmCallBackListener listener = view.confirm;
            view.confirm = null;
            view.plugin(listener.getClassName()).confirmCallBack(new kd.bos.form.events.MessageBoxClosedEvent(view,
                    listener.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.Cancel));
        });
    }

    /** The texts of the messages of that kind (tip, error, success, message, confirm, download). */
    public List<String> messages(FormView view, String kind) {
        List<String> texts = new ArrayList<>();
        for (String[] m : view.messages()) {
            if (m[0].equals(kind)) {
                texts.add(m[1]);
            }
        }
        return texts;
    }

    /** Whether the user may edit a cell: a field on a row, unless the form locked it. */
    public boolean isEnabled(FormView view, String key, int row) {
        return !Boolean.FALSE.equals(view.controlState(key).get("enable" + row)) && !locked(view, key, row);
    }

    private static boolean locked(FormView view, String key, int row) {
        return Boolean.TRUE.equals(view.controlState(String.valueOf(view.model().entryOf(key))).get("lock" + row));
    }

    /** Whether a number lies in the range the column's metadata gives, such as "[0,]" or "(0,10]". */
    @SuppressWarnings("unchecked")
    private static boolean inRange(FormView view, String key, Object value) {
        Map<String, Object> meta = (Map<String, Object>) view.controlState(String.valueOf(view.model().entryOf(key))).get("meta");
        for (Map<String, Object> column : meta == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) meta.get("columns")) {
            String scope = (String) column.get("dataScope");
            if (scope != null && key.equals(column.get("key")) && Values.number(value) != null) {
                String[] ends = scope.substring(1, scope.length() - 1).split(",", -1);
                int low = ends[0].trim().isEmpty() ? 1 : Values.decimal(value).compareTo(new java.math.BigDecimal(ends[0].trim()));
                int high = ends[1].trim().isEmpty() ? -1 : Values.decimal(value).compareTo(new java.math.BigDecimal(ends[1].trim()));
                return (scope.startsWith("[") ? low >= 0 : low > 0) && (scope.endsWith("]") ? high <= 0 : high < 0);
            }
        }
        return true;
    }

    public boolean isVisible(FormView view, String key) {
        return !Boolean.FALSE.equals(view.controlState(key).get("visible"));
    }

    /** What the control methods the plug-ins called on the client: {control key, method, args}. */
    public List<Object[]> clientCalls(FormView view) {
        return new ArrayList<>(view.clientCalls);
    }

    public Map<String, Object> controlState(FormView view, String key) {
        return view.stateOf(key);
    }
}
