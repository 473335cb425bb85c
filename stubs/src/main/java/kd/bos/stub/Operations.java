// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Operations as the metadata declares them: beforeDoOperation, the work of the type, then
 * afterDoOperation. Saving types and list operations go through the operation service.
 */
public final class Operations {
    private Operations() {
    }

    public static void invoke(FormView view, String key) {
        JSONObject op = view.meta.operations.get(key);
        if (op == null) {
            throw new IllegalArgumentException(view.getEntityId() + " has no operation " + key);
        }
        FormOperate operate = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, view.isList() ? view.listSelection() : null);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        run(view, key, op);
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, key)));
    }

    private static void run(FormView view, String key, JSONObject op) {
        String type = op.getString("type");
        String entry = op.containsKey("entry") ? op.getString("entry") : "entryentity";
        Model model = view.model();
        switch (type) {
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "deleteentry":
                EntryGrid grid = view.getControl(entry);
                model.deleteEntryRows(entry, grid.getSelectRows());
                view.controlState(entry).remove("selectRows");
                break;
            case "refresh":
                if (!view.isList() && Values.number(model.getDataEntity().getPkValue()).longValue() != 0) {
                    view.reload();
                }
                break;
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "unsubmit":
                DynamicObject data = model.getDataEntity();
                if (service(view, key, op, new DynamicObject[]{data}, rest -> {
                    if (data.containsProperty("billstatus")) {
                        data.set("billstatus", status(type, data.getString("billstatus")));
                    }
                    if (data.containsProperty("billno") && Values.number(data.getPkValue()).longValue() == 0
                            && data.getString("billno").isEmpty()) {
                        data.set("billno", CodeRuleServiceHelper.getNumber(view.getEntityId(), data, null));
                    }
                    Orm.save(new DynamicObject[]{data});
                })) {
                    model.setDataChanged(false);
                    if (view.parameter instanceof BillShowParameter) {
                        ((BillShowParameter) view.parameter).setPkId(data.getPkValue());
                    }
                }
                break;
            case "delete":
                DynamicObject[] gone = view.isList() ? selected(view) : new DynamicObject[]{model.getDataEntity()};
                service(view, key, op, gone, rest -> {
                    List<Object> pks = new ArrayList<>();
                    for (DynamicObject obj : rest) {
                        pks.add(obj.getPkValue());
                    }
                    Orm.delete(view.getEntityId(), pks);
                });
                break;
            case "export":
                ListExport.export(view, selected(view));
                break;
            default:
                if (view.isList()) {
                    service(view, key, op, selected(view), rest -> { });
                }
        }
    }

    private static String status(String type, String current) {
        switch (type) {
            case "submit": return "B";
            case "audit": return "C";
            case "unaudit":
            case "unsubmit": return "A";
            default: return current == null || current.isEmpty() ? "A" : current;
        }
    }

    private static DynamicObject[] selected(FormView view) {
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : view.listSelection()) {
            pks.add(row.getPrimaryKeyValue());
        }
        return Orm.load(view.getEntityId(), new QFilter[]{new QFilter("id", "in", pks)}).toArray(new DynamicObject[0]);
    }

    /**
     * The operation service: the operation's plug-ins add validators, which run first (their
     * messages are shown and leave their data entities out); then, for the data left,
     * onPreparePropertys, beginOperationTransaction and the persistence of the type, in one
     * transaction.
     */
    static boolean service(FormView view, String key, JSONObject op, DynamicObject[] data, Consumer<DynamicObject[]> persist) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray names = op.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + names.getString(i), e);
            }
        }
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        // Only onAddValidators, onPreparePropertys and beginOperationTransaction reach the
        // plug-ins in this stub. The platform's operation service also raises
        // beforeExecuteOperationTransaction, endOperationTransaction and
        // afterExecuteOperationTransaction, which are never called here.
        plugins.forEach(p -> p.onAddValidators(validators));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            extended[i] = new ExtendedDataEntity(data[i]);
        }
        List<DynamicObject> passed = new ArrayList<>(Arrays.asList(data));
        for (AbstractValidator validator : validators.getValidators()) {
            validator.run(extended, key).forEach((entity, errors) -> {
                passed.remove(entity.getDataEntity());
                errors.forEach(view::showErrorNotification);
            });
        }
        if (passed.isEmpty()) {
            return false;
        }
        DynamicObject[] rest = passed.toArray(new DynamicObject[0]);
        // This stub raises onPreparePropertys after the validators have run. The platform raises
        // it first, before onAddValidators, so that the plug-ins can name the fields to load. The
        // fields added to these arguments are ignored here, because the loads read whole objects.
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        try (TXHandle tx = TX.required(key)) {
            try {
                BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(rest);
                plugins.forEach(p -> p.beginOperationTransaction(args));
                persist.accept(rest);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return true;
    }
}
